/*
 * Keeps the app's account, balance, invite, ad and call options in one private SharedPreferences
 * file, reached through a lazily created shared instance. Getters read committed values straight
 * from prefs, while every setter only stages a change on one shared Editor and returns this so
 * calls can chain. Nothing is persisted, or visible to getters, until commit() runs. Array values
 * are flattened into a single '_'-joined string and split apart again on read.
 */
package me.freecall.callindia.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Calendar;

import me.freecall.callgermany.R;
import me.freecall.callindia.CallIndiaApplication;
import me.freecall.callindia.util.SimSlotUtil;

public class CallSettings {
    /**
     * Created by the first getInstance call; current() returns null until then.
     */
    protected static CallSettings instance;

    protected SharedPreferences prefs;
    protected SharedPreferences.Editor editor;
    protected Context context;

    /**
     * The context passed on later calls is ignored once the instance exists.
     */
    public static CallSettings getInstance(Context context) {
        if (instance == null) {
            instance = new CallSettings(context);
        }
        return instance;
    }

    public static CallSettings current() {
        return instance;
    }

    protected CallSettings(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences("call_setting", Context.MODE_PRIVATE);
        // One Editor is kept for the object's lifetime, so changes staged by different callers
        // accumulate until the next commit.
        editor = prefs.edit();
    }

    /**
     * Writes every staged change synchronously; setters called without a later commit are not
     * persisted.
     */
    public void commit() {
        editor.commit();
    }

    public CallSettings saveToken(String token, String uid) {
        editor.putString("tkn", token);
        editor.putString("uid", uid);
        return this;
    }

    public String getToken() {
        return prefs.getString("tkn", "");
    }

    public String getUid() {
        return prefs.getString("uid", "");
    }

    public CallSettings setEmail(String email) {
        editor.putString("email", email);
        return this;
    }

    public String getEmail() {
        return prefs.getString("email", "");
    }

    public CallSettings setPhone(String phone) {
        editor.putString("phone", phone);
        return this;
    }

    public String getPhone() {
        return prefs.getString("phone", "");
    }

    public CallSettings setSipUsername(String username) {
        editor.putString("suu", username);
        return this;
    }

    public String getSipUsername() {
        return prefs.getString("suu", "");
    }

    public CallSettings setSipPassword(String password) {
        editor.putString("spd", password);
        return this;
    }

    public String getSipPassword() {
        return prefs.getString("spd", "");
    }

    public CallSettings setBalance(int balance) {
        editor.putInt("blc", balance);
        return this;
    }

    public int getBalance() {
        return prefs.getInt("blc", 0);
    }

    public CallSettings setRate(int rate) {
        editor.putInt("rate", rate);
        return this;
    }

    public int getRate() {
        return prefs.getInt("rate", 0);
    }

    public int getSlotCount() {
        // The key is "slot" followed by whatever SimSlotUtil.currentDateKey() returns, so each
        // distinct key value keeps its own counter and a new key value starts at 0.
        String keyString = "slot" + SimSlotUtil.currentDateKey();
        return prefs.getInt(keyString, 0);
    }

    public CallSettings setSlotCount(int count) {
        String keyString = "slot" + SimSlotUtil.currentDateKey();
        editor.putInt(keyString, count);
        return this;
    }

    /**
     * Reads the committed count, so two increments without a commit in between both stage the same
     * value (0 becomes 1 twice).
     */
    public CallSettings incrementSlot() {
        int slotCount = getSlotCount() + 1;
        return setSlotCount(slotCount);
    }

    public CallSettings setCheckCount(int count) {
        editor.putInt("ckcnt", count);
        return this;
    }

    public int getCheckCount() {
        return prefs.getInt("ckcnt", 0);
    }

    public CallSettings setCheckDate(Calendar c) {
        // Stored as year-month-day with a 1-based month and no zero padding, the format
        // getCheckDate parses.
        String date = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
        editor.putString("ckdt", date);
        return this;
    }

    public CallSettings setCheckDateText(String text) {
        editor.putString("ckdt", text);
        return this;
    }

    /**
     * Returns null when nothing is stored or the text does not have exactly three '-' separated
     * parts.
     */
    public Calendar getCheckDate() {
        String date = prefs.getString("ckdt", "");
        if (date == null || date.length() == 0) return null;

        String[] dt = date.split("-");
        if (dt.length != 3) return null;

        Calendar c = Calendar.getInstance();
        // The stored month is 1-based while Calendar months are 0-based, hence the -1; a
        // non-numeric part, possible via setCheckDateText, makes parseInt throw
        // NumberFormatException.
        c.set(Integer.parseInt(dt[0]), Integer.parseInt(dt[1]) - 1, Integer.parseInt(dt[2]));
        return c;
    }
    public String getCountryName() {
        // Falls back to the default_country_name string resource when nothing was saved.
        return getString("cname", CallIndiaApplication.getAppContext().getString(R.string.default_country_name));
    }
    public CallSettings setCountryName(String name) {
        return putString("cname",name);
    }

    public boolean isAdLoaded() {
        return prefs.getBoolean("adlc", false);
    }

    public CallSettings setAdLoaded(boolean value) {
        editor.putBoolean("adlc", value);
        return this;
    }

    public CallSettings setInviteCount(int count) {
        editor.putInt("itcnt", count);
        return this;
    }

    public int getInviteCount() {
        return prefs.getInt("itcnt", 0);
    }

    public CallSettings setInviteBalance(int balance) {
        editor.putInt("itblc", balance);
        return this;
    }

    public int getInviteBalance() {
        return prefs.getInt("itblc", 0);
    }

    public CallSettings setInviterId(String rid) {
        editor.putString("itrid", rid);
        return this;
    }

    public String getInviterId() {
        String itrid = prefs.getString("itrid", "");
        // A stored "0" means no inviter and is reported the same as an unset value.
        if (TextUtils.equals(itrid, "0")) {
            return "";
        }
        return itrid;
    }

    public CallSettings setInviteeEnabled(boolean v) {
        editor.putBoolean("iteab", v);
        return this;
    }

    public boolean isInviteeEnabled() {
        // Defaults to true, unlike the other boolean flags here, which default to false.
        return prefs.getBoolean("iteab", true);
    }

    public String getIsrc() {
        return getString("isrc", "0");
    }

    public CallSettings setIsrc(String isrc) {
        return putString("isrc",isrc);
    }

    /**
     * Joins codes with '_'; a null or empty array stores "", which getRecommendCodes reports as
     * null.
     */
    public CallSettings setRecommendCodes(String[] codes) {
        String ss = "";
        if (codes != null) {
            for (int i = 0; i < codes.length; i++) {
                if (i != 0) {
                    ss += "_";
                }
                ss += codes[i];
            }
        }
        editor.putString("rcmcc", ss);
        return this;
    }

    public String[] getRecommendCodes() {
        String ss = prefs.getString("rcmcc", "");
        if (ss.length() > 0) {
            String[] codes = ss.split("_");
            return codes;
        }
        // Null, not an empty array, is returned when nothing is stored, so callers need a null
        // check.
        return null;
    }

    public CallSettings setAdPriority(int[] priority) {
        return putIntArray("adprb",priority);
    }

    public int[] getAdPriority() {
        return getIntArray("adprb");
    }

    public CallSettings setRcPriority(int[] priority) {
        return putIntArray("rcprb",priority);
    }

    public int[] getRcPriority() {
        return getIntArray("rcprb");
    }

    public CallSettings setSipIp(String sipIp) {
        return putString("sipip",sipIp);
    }

    public String getSipIp() {
        return getString("sipip","");
    }

    public CallSettings setNativeAdShowTime(int seconds) {
        return putInt("nadst",seconds);
    }

    public int getNativeAdShowTime() {
        // Defaults to 5 seconds when no value was saved.
        return getInt("nadst",5);
    }

    public int getSlotAdType() {
        return getInt("sladt",0);
    }

    public CallSettings setSlotAdType(int type) {
        return putInt("sladt",type);

    }

    public CallSettings setPackageNames(String[] names) {
        return putStringArray("packn",names);
    }

    public String[] getPackageNames() {
        return getStringArray("packn");
    }

    public long getAddTime() {
        return getLong("addt",0);
    }

    public CallSettings setAddTime(long time) {
        return putLong("addt",time);
    }

    public int getRfcPriority() {
        return getInt("rfcpb",0);
    }

    public CallSettings setRfcPriority(int priority) {
        return putInt("rfcpb",priority);
    }

    public CallSettings setAutoRecordEnabled(boolean enabled) {
        return putBoolean("ardsh",enabled);

    }

    public boolean isAutoRecordEnabled() {
        return getBoolean("ardsh", false);
    }


    /**
     * Example: {"a","b"} is stored as "a_b"; a null or empty array stores "".
     */
    protected CallSettings putStringArray(String key, String[] values) {
        String putValue = "";
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (i != 0) {
                    putValue += "_";
                }
                putValue += values[i];
            }
        }
        editor.putString(key, putValue);
        return this;
    }

    /**
     * An element that itself contains '_' comes back split into several elements, since split runs
     * on every '_'.
     */
    protected String[] getStringArray(String key) {
        String tmp = prefs.getString(key, "");
        if (tmp.length() > 0) {
            String[] strs = tmp.split("_");
            String[] result = new String[strs.length];
            for (int i = 0; i < strs.length; i++) {
                result[i] = strs[i];
            }
            return result;
        }
        return null;
    }

    protected CallSettings putIntArray(String key, int[] values) {
        String putValue = "";
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (i != 0) {
                    putValue += "_";
                }
                putValue += values[i];
            }
        }
        editor.putString(key, putValue);
        return this;
    }

    /**
     * Example: "3_1_2" reads back as {3, 1, 2}; an empty stored string gives null, and a
     * non-numeric part makes parseInt throw.
     */
    protected int[] getIntArray(String key) {
        String tmp = prefs.getString(key, "");
        if (tmp.length() > 0) {
            String[] strs = tmp.split("_");
            int[] result = new int[strs.length];
            for (int i = 0; i < strs.length; i++) {
                result[i] = Integer.parseInt(strs[i]);
            }
            return result;
        }
        return null;
    }

    protected CallSettings putInt(String key, int v) {
        editor.putInt(key, v);
        return this;
    }

    protected int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }


    /**
     * The boxed Boolean is unboxed when passed to the Editor, so a null argument throws
     * NullPointerException.
     */
    protected CallSettings putBoolean(String key, Boolean v) {
        editor.putBoolean(key, v);
        return this;
    }

    protected boolean getBoolean(String key, Boolean def) {
        return prefs.getBoolean(key, def);
    }

    protected CallSettings putLong(String key, long v) {
        editor.putLong(key, v);
        return this;
    }

    protected long getLong(String key, long def) {
        return prefs.getLong(key, def);
    }

    protected CallSettings putString(String key, String v) {
        editor.putString(key, v);
        return this;
    }

    protected String getString(String key, String def) {
        return prefs.getString(key, def);
    }

}
