/*
 * Watches for newly installed packages and reacts to two specific package names. When one of them
 * appears and its saved marker is absent, the receiver stores the name, registers this object with
 * AccountManager and calls reportInstall. onEvent then uses the stored name to report and save the
 * matching event markers. A saved marker stops later installs of that package from being reported
 * again. The constructor registers the receiver on the application context, so the first
 * getInstance call starts the watching.
 */
package me.freecall.callindia.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import me.freecall.callindia.CallIndiaApplication;
import me.freecall.callindia.core.AccountManager;
import me.freecall.callindia.core.ActionListener;
import me.freecall.callindia.util.EventUtils;

/**
 * Beobachtet die Installation bestimmter Fremdapps
 */
public class PackageWatcher implements ActionListener {
  protected static PackageWatcher instance;
  protected boolean busy = false;
  protected String packageName = "";

  /**
   * Singleton: empfohlene Instantiierungsmethode
   */
  public static PackageWatcher getInstance() {
    if (instance == null) instance = new PackageWatcher();
    return instance;
  }


  protected PackageWatcher() {
    IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
    filter.addDataScheme("package");
    CallIndiaApplication.getAppContext().registerReceiver(packageReceiver, filter);
  }

  @Override
  public void onEvent(int event, int errorCode, Bundle data) {
    // Only event 16 with errorCode 0 counts. packageName holds whichever watched package the
    // receiver saw last, so it must have been set by onReceive first.
    if (event == 16 && errorCode == 0) {
      // packageName muss schon gesetzt sein
      if (this.packageName.equals("me.freecall.callglobal")) {
        EventUtils.reportEvent("152ab6387e83d2e1f09d726");
        EventUtils.saveEvent("153676387e23d8e4f0e9d736");
      }
      else if (this.packageName.equals("net.whatscall.freecall")) {
        EventUtils.reportEvent("152e69ikw9hp923cv10");
        EventUtils.saveEvent("153e69ikw9hp923cv10");
      }
    }
  }

  @Override
  public boolean accepts(int event, int callerTag) {
    // callerTag is ignored; any caller's event 16 is accepted.
    return (event == 16);
  }

  protected final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
        // For a package: URI the scheme-specific part is the bare package name.
        String pname = intent.getData().getSchemeSpecificPart();
        if (pname != null) {
          if (pname.equals("me.freecall.callglobal") && !EventUtils.hasEvent("153676387e23d8e4f0e9d736")) {
            packageName = pname;
            AccountManager.peekInstance().addListener(PackageWatcher.this);
            AccountManager.peekInstance().reportInstall(packageName);
          }
          else if (pname.equals("net.whatscall.freecall") && !EventUtils.hasEvent("153e69ikw9hp923cv10")) {
            packageName = pname;
            AccountManager.peekInstance().addListener(PackageWatcher.this);
            AccountManager.peekInstance().reportInstall(packageName);
          }
        }
      }
    }
  };
}
