package com.synevan.sipsdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.synevan.sipsdk.call.SipCallController;

/**
 * Bound service holding the one SipCallController; its binder is the ISipService.
 */
public class SipService extends Service {
    private SipCallController controller;

    @Override
    public void onCreate() {
        super.onCreate();
        controller = new SipCallController(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return controller;
    }
}
