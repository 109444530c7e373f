/*
 * Persists a few tip and invite values in the private SharedPreferences file "call_tip", one key
 * per value. getOrCreate must be called once with a context before getInstance returns non-null.
 * The first context passed is kept for the instance's lifetime. Setters write at once and return
 * the store for chaining. Getters return 0 or an empty string for a key that was never written.
 */
package me.freecall.callindia.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Speichert Hinweis- und Einladungswerte in den SharedPreferences "call_tip"
 */
public class CallTipStore {
  protected static CallTipStore instance;
  protected Context context;
  protected SharedPreferences prefs;

  /**
   * Singleton: empfohlene Instantiierungsmethode
   */
  public static CallTipStore getOrCreate(Context context) {
    // Later calls ignore their context argument once the instance exists.
    if (instance == null) instance = new CallTipStore(context);
    return instance;
  }

  /**
   * Singleton: Initialisierte Instanz holen
   */
  public static CallTipStore getInstance() {
    return instance;
  }

  protected CallTipStore(Context context) {
    this.context = context;
    prefs = this.context.getSharedPreferences("call_tip", Context.MODE_PRIVATE);
  }

  public CallTipStore setTipBp(int releaseNum) {
    SharedPreferences.Editor e = prefs.edit();
    e.putInt("tipbp", releaseNum);
    // commit writes synchronously on the calling thread, and its boolean result is ignored.
    e.commit();
    return this;
  }

  public int getTipBp() {
    return prefs.getInt("tipbp", 0);
  }

  public CallTipStore setTipGp(int releaseNum) {
    SharedPreferences.Editor e = prefs.edit();
    e.putInt("tipgp", releaseNum);
    e.commit();
    return this;
  }

  public int getTipGp() {
    return prefs.getInt("tipgp", 0);
  }

  public CallTipStore setInviteUid(String inviteUid) {
    SharedPreferences.Editor e = prefs.edit();
    e.putString("inuid", inviteUid);
    e.commit();
    return this;
  }

  public String getInviteUid() {
    return prefs.getString("inuid", "");
  }

  public CallTipStore setInviteTime(long inviteTime) {
    SharedPreferences.Editor e = prefs.edit();
    e.putLong("instt", inviteTime);
    e.commit();
    return this;
  }

  public long getInviteTime() {
    return prefs.getLong("instt", 0);
  }

  public CallTipStore setTipIf(int tipIf) {
    SharedPreferences.Editor e = prefs.edit();
    e.putInt("tipif", tipIf);
    e.commit();
    return this;
  }

  public int getTipIf() {
    return prefs.getInt("tipif", 0);
  }
}
