/*
 * Sets up the process-wide singletons once, initializes ads outside the ad SDK's own process, and
 * exposes static helpers. attachBaseContext runs before onCreate, installs MultiDex and stores the
 * static context that getAppContext, resolveString and getAppType read, so those helpers need the
 * application to be attached first. getAppType derives a build type from the package name and
 * caches it, and isGlobalBuild and getProductId map that type onto other values.
 */
package me.freecall.callindia;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.facebook.ads.AudienceNetworkAds;
import com.synevan.sipsdk.config.SipConfig;

import me.freecall.callindia.apps.AppList;
import me.freecall.callindia.apps.PackageWatcher;
import me.freecall.callindia.billing.BillingManager;
import me.freecall.callindia.core.AccountManager;
import me.freecall.callindia.core.CallSettings;
import me.freecall.callindia.core.CallTipStore;
import me.freecall.callindia.core.CountryList;
import me.freecall.callindia.sip.CallEngine;
import me.freecall.callindia.history.CallHistory;
import me.freecall.callindia.util.ConfigLoader;

public class CallIndiaApplication extends Application {
   /**
    * Set in attachBaseContext and never cleared; null until the application is attached.
    */
   public static Context context ;
   /**
    * Zero means not resolved yet; getAppType fills it on first use.
    */
   protected static int appType;

    @Override
    public void onCreate() {

        super.onCreate();
        CallSettings.getInstance(this);
        CallTipStore.getOrCreate(this);
        SipConfig.getInstance(this);
        CallHistory.init(this);
        CountryList.getOrCreate(this).load();

        AccountManager.getInstance(this).loadConfig();
        CallEngine.getInstance(this);
        PackageWatcher.getInstance();
        BillingManager.getInstance(this);
        AppList.init();

        initAds();
        ConfigLoader.init(this);
    }

    /**
     * Initialize ads
     */
    protected void initAds() {
        // Không khởi tạo quảng cáo trong tiến trình của Audience Network
        if (AudienceNetworkAds.isInAdsProcess(this))
            return;

        AudienceNetworkAds.initialize(this);
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here, before onCreate, so classes in secondary dex files can be loaded when
        // the singletons are built.
        MultiDex.install(this);
        context = this;

    }
    public static Context getAppContext() {
        return context;
    }
    public static String resolveString(int id) {
        return context.getString(id);
    }
    public static int getAppType() {
       // Five known package names each map to a type; an unknown package leaves appType at 0, so
       // the lookup repeats on every call and 0 is returned.
       if(appType==0){
           String packageName = context.getApplicationInfo().packageName;
           if (packageName.equals("me.freecall.callindia")) {//Ấn Độ
               appType = 1;
           } else
           if (packageName.equals("me.freecall.callglobal")) {//Toàn Cầu
               appType = 3;
           } else
           if (packageName.equals("me.freecall.callgermany")) {// Đức
               appType = 2;
           } else
           if (packageName.equals("net.whatscall.freecall")) { // WhatsCall
               appType = 4;
           } else
           if (packageName.equals("me.freecall.indiacall")) { // Cuộc gọi Ấn Độ
               appType = 5;
           }
       }
       return appType;

    }
    public static boolean isGlobalBuild() {
        int type = getAppType();
        // Types 3 and 4 count as global builds.
        return type == 3||type==4;
    }
    /**
     * Types 1, 3 and 4 keep their value, type 5 becomes 6, and anything else, including 2 and the
     * unresolved 0, becomes 2.
     */
    public static int getProductId() {
        if (getAppType()==1){
            return 1;
        }else if (getAppType()==3){
            return 3;
        }else if (getAppType()==4){
            return 4;
        }else if (getAppType()==5){
            return 6;
        }else {
            return 2;
        }
    }

}
