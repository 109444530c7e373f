/*
 * Base for events logged to Firebase Analytics: a subclass constructor calls init with the event
 * name, adds its own fields to the shared Bundle, and send logs the event with all of them.
 */
package me.freecall.callindia.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import me.freecall.callindia.CallIndiaApplication;
import me.freecall.callindia.core.AccountManager;
import me.freecall.callindia.core.CallSettings;
import me.freecall.callindia.util.AppIdentity;

public class AnalyticsBase {
    protected FirebaseAnalytics firebase;
    protected String eventName;
    protected Bundle params;

    /**
     * Must run before any subclass adds fields or send is called, because it creates both the
     * Bundle and the Firebase handle; every event also carries device, version, operator, user and
     * channel fields.
     */
    protected void init(String event)
    {
        Context context = CallIndiaApplication.getAppContext();
        firebase = FirebaseAnalytics.getInstance(context);
        eventName = event;
        params = new Bundle();
        params.putString("aid", AppIdentity.getAndroidId(context));
        params.putInt("ver_code", AppIdentity.getVersionCode(context));
        params.putString("mcc", AppIdentity.getOperatorCode(context));
        params.putString("user_id", AccountManager.peekInstance().getUid());
        params.putString("cnl", CallSettings.current().getIsrc());

    }

    public void send(){
        firebase.logEvent(eventName, params);
    }
}
