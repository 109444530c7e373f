/*
 * Keeps the user's account state in one shared instance and sends account, credit, invite, config,
 * price and payment requests through a CallApi client. Most request methods pass along the cached
 * uid and token, and the client answers through onSuccess or onError. Each answer carries a Bundle
 * whose "event" int picks a parse method. The parse methods decode the body into JSON, update
 * fields, save some values through CallSettings, and then call notifyListeners with the same event
 * number. The error code is 0 on success, the server's code, -1 for a network failure, or -2 for
 * unusable data. loadConfig restores saved state and fetchDeviceParams builds base request
 * parameters; until loadConfig or a login reply fills uid and token, requests that use them send
 * empty strings.
 */
package me.freecall.callindia.core;

import okhttp3.Response;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.freecall.callgermany.R;
import me.freecall.callindia.CallIndiaApplication;
import me.freecall.callindia.ads.AdManager;
import me.freecall.callindia.apps.AppList;
import me.freecall.callindia.util.AppIdentity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the CallApi result listener for its own client, so every reply for the requests below
 * comes back into onSuccess or onError here.
 */
public class AccountManager
implements CallApi.ResultListener
{
    /**
     * Used to read localized error strings and device identity values; only the context from the
     * first getInstance call is kept.
     */
    private Context context;
    private String lastNumber = "";
    /**
     * Created lazily by getInstance and never cleared here, so the same object and its state last
     * for the whole process.
     */
    protected static AccountManager instance;
    private CallApi apiClient;

    /**
     * Being a set, adding the same listener twice registers it once. Adding, removing and
     * notifying all lock on this manager, so they never run over each other.
     */
    private Set<ActionListener> listeners;

    private String token = new String();
    private String uid = "";
    private String email = "";
    private String phone = "";
    /**
     * Set by login and copied into email only when parseInfo succeeds. parseLogin saves the email
     * already held instead.
     */
    private String pendingEmail = "";
    /**
     * Compared with dayCreditLimit by isDayLimitReached. It is set by parseInfo,
     * parseTodayBalance, parseSignCredit, parseSettings and parseBalanceInfo, but it is never
     * saved to CallSettings.
     */
    private int todayBalance = 0;
    private int dayCreditLimit = 30000;
    private int balance = 0;
    private int rate = 0;

    private int creditInitial = 0;
    /**
     * Has a fixed length of five. parseSettings copies at most five server values into it, and
     * resetCallState zeroes it in place, so callers holding the array from getRewards see those
     * changes.
     */
    private int[] rewards;
    private int videoCredit = 100;  // default value

    /**
     * Starts at 100 here, is set to 150 by reset, and takes the server's "today_count" in
     * parseSettings.
     */
    private int todayCount = 100;
    /**
     * These three arrays mirror the last config reply: parseConfig fills them, loadConfig restores
     * them, and an empty server array leaves them null.
     */
    private int[] probabilities = null;
    private int[] interstitialRequests = null;
    private String[] mccs = null;
    private String sipIp = null;
    private String sipUsername = "";
    private String sipPassword = "";

    /**
     * Replaced as a whole by fetchDeviceParams and handed to the client as base parameters for
     * later requests.
     */
    private Map<String, Object> requestParams;
    private boolean inviteeEnabled = true;
    private String inviterUserId = "";
    private int nativeAdShowTime = 5;

    private int slotAdType = 0;
    private String[] packageNames = null;
    private int recommendFreecall = 0;

    /**
     * Keyed by the phone string returned in a price reply, so a repeated lookup for the same
     * number replaces the earlier entry.
     */
    private Map<String, PhonePrice> priceMap;

    /**
     * Maps an ad tag to a list of ad type ints. Several tags may share one list object. Reads and
     * the rebuild in parseConfig both lock on this map.
     */
    private Map<String, List<Integer>> adPriority;

    /**
     * Decides how parseJson reads a body: 1 reads plain text, and any other value goes through the
     * native decoder with the Authorization header.
     */
    private int apiVersion = 2;


    /**
     * getApiVersion is called before the client is built because CallApi takes the version in its
     * constructor. The manager registers itself as the client's listener so every reply returns
     * here.
     */
    protected AccountManager(Context context) {
        this.context = context;
        apiVersion = getApiVersion();
        token = new String();
        requestParams = new HashMap<String, Object>();
        apiClient = new CallApi(apiVersion);
        apiClient.setListener(this);
        listeners = new HashSet<ActionListener>();

        rewards = new int[5];
        priceMap = new HashMap<String, PhonePrice>();

        adPriority = new HashMap<String, List<Integer>>();

        // This is only a starting value. loadConfig replaces it when the saved value is nonzero,
        // and parseConfig replaces it when the server sends a positive value.
        slotAdType = AdManager.getTypeMask();
    }

    /**
     * Lazy creation with no lock. Only the context from the first call is stored, and later
     * arguments are ignored.
     */
    public static AccountManager getInstance(Context context) {
        if (instance == null) {
            instance = new AccountManager(context);
        }
        return instance;
    }

    /**
     * Returns null until getInstance has run once, so callers must handle that case.
     */
    public static AccountManager peekInstance() {
        return instance;
    }

    public synchronized void addListener(ActionListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(ActionListener listener) {
        listeners.remove(listener);
    }

    // Accessors
    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public int getBalance() {
        return balance;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public String getPhone() {
        return phone;
    }

    public String getSipUsername() {
        return sipUsername;
    }

    public String getSipPassword() {
        return sipPassword;
    }

    public int getCreditInitial() {
        return creditInitial;
    }

    public int[] getRewards () {
        return rewards;
    }

    public int getVideoCredit () {
        return videoCredit;
    }

    public int getTodayCount() {
        return todayCount;
    }

    public int getTodayBalance() {
        return todayBalance;
    }

    /**
     * Invite figures are not held in fields; they are read from CallSettings, where
     * parseInviteCount and reset write them.
     */
    public int getInviteCount () {
        return CallSettings.current().getInviteCount();
    }

    public int getInviteBalance () {
        return CallSettings.current().getInviteBalance();
    }

    public String getSipIp() {
        return sipIp;
    }

    public String getInviterUserId() {
        return inviterUserId;
    }

    public boolean isInviteeEnabled() {
        return inviteeEnabled;
    }

    /**
     * With the default limit of 30000, a todayBalance of 30000 returns true and 29999 returns
     * false.
     */
    public boolean isDayLimitReached() {
        return (todayBalance >= dayCreditLimit);
    }

    public int getNativeAdShowTime() {
        return nativeAdShowTime;
    }

    public int getSlotAdType() {
        return slotAdType;
    }

    public PhonePrice getPriceInfo(String phone) {
        return priceMap.get(phone);
    }

    /**
     * A null or empty tag returns null without a lookup. An unknown tag falls back to the list
     * under key "0". For example, tag "7" with no entry gives the "0" list, or null if that key is
     * missing too.
     */
    public List<Integer> getAdPriority(String tag) {
        if (tag == null || tag.length() == 0)
            return null;
        synchronized (adPriority) {
            List<Integer> priority = adPriority.get(tag);
            if (priority == null)
                priority = adPriority.get("0");
            return priority;
        }
    }

    // APIs
    public void createAccount() {
        apiClient.createAccount();
    }

    public void bindAccount(String email, String password) {
        apiClient.bindAccount(uid, token, email, password);
    }

    /**
     * The email is kept before the request goes out so a later parseInfo can store it as the
     * account email.
     */
    public void login(String email, String password) {
        pendingEmail = email;
        apiClient.login(email, password);
    }

    /**
     * The number is remembered in lastNumber, and the tag is passed on to the client unchanged.
     */
    public void bindPhone(String phone, int tag) {
        lastNumber = phone;
        apiClient.bindPhone(uid, token, phone, tag);
    }

    public void bindPhoneDefault(String phone) {
        bindPhone(phone, 0);
    }

    public void getAccount() {
        apiClient.getAccount(uid, token);
    }

    public void getCredit() {
        apiClient.getCredit(uid, token);
    }

    public void addCredit(int taskId, int credit) {
        apiClient.addCredit(uid, token, taskId, credit);
    }

    public void signCredit() {
        apiClient.signCredit(uid, token);
    }

    public void inviteFriend(String friendId, int tag) {
        apiClient.inviteFriend(uid, token, friendId, tag);
    }

    /**
     * Clears creditInitial, rewards and videoCredit before asking, so values from an earlier round
     * are not shown while the reply is pending.
     */
    public void fetchRandomCredit(int rank, boolean video) {
        resetCallState();
        apiClient.fetchRandomCredit(uid, token, rank, video);
    }

    public void getInviteList() {
        apiClient.getInviteList(uid, token);
    }

    /**
     * A null or empty log is sent as an empty string. Otherwise Base64 with NO_WRAP turns it into
     * a single line with no line breaks. The boolean comes straight from the client call.
     */
    public boolean reportFeedback(String content, String email, byte[] log) {
        String encodedLog = log != null && log.length > 0 ?
            Base64.encodeToString(log, Base64.NO_WRAP) : "";
        return apiClient.reportFeedback(uid, token, content, email, encodedLog);
    }

    /**
     * The request is sent only when the map has at least two entries. A null map or a single entry
     * returns false and sends nothing.
     */
    public boolean sendParams(Map<String, Object> params) {
        if (params != null && params.size() > 1) {
            return apiClient.reportInfos(uid, token, params);
        }
        return false;
    }

    /**
     * Clears the identity, balance, SIP and invite fields in memory and in CallSettings, then
     * clears call state. Config-derived values such as sipIp, adPriority, priceMap, mccs and
     * slotAdType are left untouched.
     */
    public void reset() {
        token = "";
        uid = "";
        email = "";
        phone = "";
        rate = 0;
        balance = 0;
        sipUsername = "";
        sipPassword = "";
        todayBalance = 0;
        dayCreditLimit = 30000;
        todayCount = 150;
        inviterUserId = "";
        inviteeEnabled = true;
        packageNames = null;
        // All values are chained on CallSettings and written by the final commit, including zeroed
        // slot, check and invite counters that have no field here.
        CallSettings.current().saveToken(token, uid)
            .setEmail(email)
            .setPhone(phone)
            .setRate(rate)
            .setBalance(balance)
            .setSipUsername(sipUsername)
            .setSipPassword(sipPassword)
            .setSlotCount(0)
            .setCheckCount(0)
            .setCheckDateText("")
            .setInviteCount(0)
            .setInviteBalance(0)
            .setInviterId(inviterUserId)
            .setInviteeEnabled(inviteeEnabled)
            .setPackageNames(packageNames)
            .commit();
        resetCallState();
    }

    public void requestSettingsSync() {
        apiClient.getConf(0);
    }

    public void ratePhone(String phone) {
        apiClient.ratePhone(uid, token, phone, 0);
    }

    public void reportInstall(String packageName) {
        apiClient.reportInstall(uid, token, packageName, 0);
    }

    public void queryPollfish(String requestUuid) {
        apiClient.queryPollfish(requestUuid, uid, token, 0);
    }

    public void requestPollfish() {
        apiClient.requestPollfish(0);
    }

    public void checkGooglePurchase(String param) {
        apiClient.checkGooglePurchase(uid, token, param, 0);
    }

    public void payGoogle(String signedData, String signature, String itemId,
            String price, boolean testing) {
        apiClient.payGoogle(uid, token, signedData, signature, itemId, price, testing, 0);
    }

    public void queryInstallConf() {
        apiClient.queryInstallConf(0);
    }

    /**
     * If one of the identity lookups throws, the old requestParams stays in place. If a put
     * throws, the new map is kept with only the entries added so far. In both cases setBaseParams
     * still runs.
     */
    public void fetchDeviceParams () {
        try {
            String mccmnc = AppIdentity.getOperatorCode(context);
            String aid = AppIdentity.getAndroidId(context);
            int verCode = AppIdentity.getVersionCode(context);
            String source = CallSettings.current().getIsrc();
            String model = android.os.Build.MODEL;
            String os = android.os.Build.VERSION.RELEASE;
            String kid = AppIdentity.getGmsInstallTime(context);

            requestParams = new HashMap<String, Object>();
            // The version code is turned into a string by concatenation, so it is sent as text
            // like the other values.
            requestParams.put("ver", "" + verCode);
            requestParams.put("aid", aid);
            requestParams.put("cnl", String.valueOf(CallIndiaApplication.getProductId()));
            requestParams.put("mcc", mccmnc);
            requestParams.put("src", source);
            requestParams.put("model", model);
            requestParams.put("os", os);
            requestParams.put("kid", kid);
        }
        catch (Exception e) {
            Log.e("excepiton", "AccountManager:" + e.getMessage());
        }
        apiClient.setBaseParams(requestParams);
    }

    /**
     * Copies saved values into the fields without any network call. todayBalance, todayCount,
     * dayCreditLimit and the reward values are not restored and keep their current values.
     */
    public void loadConfig() {
        CallSettings settings = CallSettings.current();
        token = settings.getToken();
        uid = settings.getUid();
        email = settings.getEmail();
        phone = settings.getPhone();
        balance = settings.getBalance();
        rate = settings.getRate();
        sipUsername = settings.getSipUsername();
        sipPassword = settings.getSipPassword();
        mccs = settings.getRecommendCodes();
        probabilities = settings.getRcPriority();
        interstitialRequests = settings.getAdPriority();
        sipIp = settings.getSipIp();
        inviterUserId = settings.getInviterId();
        inviteeEnabled = settings.isInviteeEnabled();
        nativeAdShowTime = settings.getNativeAdShowTime();
        // A saved value of 0 is treated as unset, so the AdManager default from the constructor
        // stays in place.
        int time = settings.getSlotAdType();
        if (time != 0)
            slotAdType = time;
        packageNames = settings.getPackageNames();
        recommendFreecall = settings.getRfcPriority();
    }

    /**
     * Every failure is reported with error code -1. Before dispatch the bundle's "message" is
     * overwritten with a generic network string. Events 2 and 3 send their own network_error text
     * instead, and any event not listed here goes to listeners with the bundle as it is.
     */
    @Override
    public void onError(Bundle params) {
        int event = params.getInt("event");
        params.putString("message", CallIndiaApplication.resolveString(R.string.http_error_network));
        switch (event) {
            case 1: notifyLoginFailed(-1);
                    break;
            case 2: notifyEmailError(-1, context.getString(R.string.network_error));
                    break;
            case 3: notifyInfoError(-1, context.getString(R.string.network_error));
                    break;
            case 4: notifyPhoneError(-1, params);
                    break;
            case 5: notifyInviteStatusError(-1, params);
                    break;
            case 6: notifyBalanceError(-1);
                    break;
            case 7: notifyTypeError(-1);
                    break;
            case 8: notifySignError(-1);
                    break;
            case 9: notifyInviterError(-1, params);
                    break;
            case 10: notifySettingsError(-1);
                    break;
            case 11: notifyInviteCountError(-1);
                    break;
            case 12: notifyFeedbackError(-1);
                    break;
            case 13: notifyConfigError(-1, params);
                    break;
            default: notifyListeners(event, -1, params);
        }
    }

    @Override
    public void onSuccess(Bundle params, Response response) {
        int event = params.getInt("event");
        switch (event) {
            case 1: parseLogin(response);
                    break;
            case 2: parseEmail(response);
                    break;
            case 3: parseInfo(response);
                    break;
            case 4: parsePhone(response, params);
                    break;
            case 5: parseInviteStatus(response, params);
                    break;
            case 6: parseBalance(response);
                    break;
            case 7: parseTodayBalance(response);
                    break;
            case 8: parseSignCredit(response);
                    break;
            case 9: parseInviter(response, params);
                    break;
            case 10: parseSettings(response);
                    break;
            case 11: parseInviteCount(response);
                    break;
            case 12: parseFeedback(response);
                    break;
            case 13: parseConfig(response, params);
                    break;
            case 15: parsePrice(response, params);
                    break;
            case 16: parseRefresh(response, params);
                    break;
            case 17: parseCredits(response, params);
                    break;
            case 18: parseSurvey(response, params);
                    break;
            default: parseExtra(event, response, params);
        }
    }

    /**
     * Called by fetchRandomCredit and reset. Rewards are zeroed in place instead of being
     * replaced, so the array's identity never changes.
     */
    protected void resetCallState() {
        creditInitial = 0;
        for (int i = 0; i < rewards.length; i++)
            rewards[i] = 0;
        videoCredit = 100;
    }

    protected void notifyLoginFailed (int errorCode) {
        notifyListeners(1, errorCode, null);
    }

    protected void notifyLoginSucceeded () {
        notifyListeners(1, 0, null);
    }

    protected void notifyEmailError(int errorCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        notifyListeners(2, errorCode, bundle);
    }

    protected void notifyEmailBound(String email) {
        Bundle message = new Bundle();
        message.putString("email", email);
        notifyListeners(2, 0, message);
    }

    protected void notifyInfoLoaded () {
        notifyListeners(3, 0, null);
    }

    protected void notifyInfoError (int errorCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        notifyListeners(3, errorCode, bundle);
    }

    protected void notifyPhoneBound (Bundle bundle) {
        notifyListeners(4, 0, bundle);
    }

    protected void notifyPhoneError (int errorCode, Bundle bundle) {
        notifyListeners(4, errorCode, bundle);
    }

    protected void notifyBalanceUpdated () {
        notifyListeners(6, 0, null);
    }

    protected void notifyBalanceError (int errorCode) {
        notifyListeners(6, errorCode, null);
    }

    protected void notifyTypeSet (int type) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        notifyListeners(7, 0, bundle);
    }

    protected void notifyTypeError (int errorCode) {
        notifyListeners(7, errorCode, null);
    }

    protected void notifySignCredit (int credit) {
        Bundle bundle = new Bundle();
        bundle.putInt("sign_credit", credit);
        notifyListeners(8, 0, bundle);
    }

    protected void notifySignError (int errorCode) {
        notifyListeners(8, errorCode, null);
    }

    protected void notifyInviteCountLoaded () {
        notifyListeners(11, 0, null);
    }

    protected void notifyInviteCountError (int errorCode) {
        notifyListeners(11, errorCode, null);
    }

    protected void notifyInviterSet (Bundle bundle) {
        notifyListeners(9, 0, bundle);
    }

    protected void notifyInviterError (int errorCode, Bundle bundle) {
        notifyListeners(9, errorCode, bundle);
    }

    protected void notifyFeedbackSent () {
        notifyListeners(12, 0, null);
    }

    protected void notifyFeedbackError (int errorCode) {
        notifyListeners(12, errorCode, null);
    }

    protected void notifyInviteStatus (Bundle bundle) {
        notifyListeners(5, 0, bundle);
    }

    protected void notifyInviteStatusError (int errorCode, Bundle bundle) {
        notifyListeners(5, errorCode, bundle);
    }

    protected void notifyConfigLoaded(Bundle bundle) {
        notifyListeners(13, 0, bundle);
    }

    protected void notifyConfigError(int errorCode, Bundle bundle) {
        notifyListeners(13, errorCode, bundle);
    }

    protected void notifySettingsLoaded () {
        notifyListeners(10, 0, new Bundle());
    }

    protected void notifySettingsError (int errorCode) {
        notifyListeners(10, errorCode, null);
    }

    protected void notifyPriceLoaded(Bundle bundle) {
        notifyListeners(15, 0, bundle);
    }

    protected void notifyBalanceChanged(Bundle bundle) {
        notifyListeners(16, 0, bundle);
    }

    /**
     * The listener filter tag comes from the bundle's "caller_tag" and is 0 when the bundle is
     * null or has no such key. Each listener's accepts decides whether onEvent is called, and the
     * loop holds the manager's lock.
     */
    protected void notifyListeners(int event, int errorCode, Bundle bundle) {
        synchronized (this) {
            int tag = bundle != null ? bundle.getInt("caller_tag", 0) : 0;
            for (ActionListener listener : listeners) {
                if (listener.accepts(event, tag)) {
                    listener.onEvent(event, errorCode, bundle);
                }
            }
        }
    }

    /**
     * To succeed, the reply needs error 0, a non-empty uid and token, and a "sip" object. Only
     * then are the fields set, saved and reported. An empty uid or token, a missing key or an
     * error reply ends with error -2.
     */
    protected void parseLogin (Response response) {
        try {
            JSONObject json = parseValidJson(response);
            if (json != null) {
                String uid = json.getString("uid");
                String token = json.getString("token");
                if (uid.length() > 0 && token.length() > 0) {
                    int rate = json.getInt("rate");
                    int balance = json.getInt("balance");
                    JSONObject sip = json.getJSONObject("sip");
                    if (sip != null) {
                        sipUsername = sip.getString("username");
                        sipPassword = sip.getString("password");
                        this.uid = uid;
                        this.token = token;
                        this.rate = rate;
                        this.balance = balance;
                        // The email saved here is the one already in memory, not pendingEmail.
                        CallSettings.current().saveToken(this.token, this.uid)
                            .setEmail(email)
                            .setSipUsername(sipUsername)
                            .setSipPassword(sipPassword)
                            .setBalance(balance)
                            .setRate(rate)
                            .commit();
                        notifyLoginSucceeded();
                    }
                    return;
                }
            } 
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        notifyLoginFailed(-2);
    }

    /**
     * Uses parseJson instead of parseValidJson so a nonzero server error and its message reach
     * listeners. For example, error 3 gives notifyEmailError(3, message). An empty email in a good
     * reply is reported as -2.
     */
    protected void parseEmail (Response response) {
        try {
            JSONObject json = parseJson(response);
            if (json != null) {
                int error = json.getInt("error");
                if (error != 0) {
                    notifyEmailError(error, json.getString("message"));
                    return;
                }

                String email = json.getString("email");
                if (email.length() > 0) {
                    this.email = email;
                    CallSettings.current().setEmail(email).commit();
                    notifyEmailBound(email);
                    return;
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        notifyEmailError(-2, context.getString(R.string.network_error));
    }

    /**
     * Uses parseJson so server errors pass through with their message. The sign, invite and
     * inviter keys are read in order inside one inner try. A missing "sign_sequence_times"
     * therefore leaves checkDate "", inviteEnabled true and inviterId "" even if those later keys
     * are present.
     */
    protected void parseInfo(Response response) {
        try {
            JSONObject json = parseJson(response);
            if (json != null) {
                int error = json.getInt("error");
                if (error != 0) {
                    notifyInfoError(error, json.getString("message"));
                    return;
                }

                String uid = json.getString("uid");
                String token = json.getString("token");
                int balance = json.getInt("balance");
                int todayBalance = json.getInt("today_balance");
                int rate = json.getInt("rate");
                String phone = json.getString("phone");
                int checkCount = 0;
                String checkDate = "";
                boolean inviteEnabled = true;
                String inviterId = "";
                try {
                    checkCount = json.getInt("sign_sequence_times");
                    checkDate = json.getString("last_sign_date");
                    inviteEnabled = json.getInt("invitee_enable") != 0;
                    inviterId = json.getString("inviter_userid");
                }
                catch (JSONException e) {
                }

                // An inviter id of "0" is stored as an empty string. parseInviteStatus and
                // parseInviter do the same.
                inviterId = TextUtils.equals(inviterId, "0") ? "" : inviterId;
                JSONObject sip = json.getJSONObject("sip");
                if (sip != null) {
                    sipUsername = sip.getString("username");
                    sipPassword = sip.getString("password");
                    this.uid = uid;
                    this.token = token;
                    // The email comes from pendingEmail. Without an earlier login call it is ""
                    // when the manager starts, or it is the email from the last login.
                    this.email = pendingEmail;
                    this.phone = phone;
                    this.balance = balance;
                    this.todayBalance = todayBalance;
                    this.rate = rate;
                    this.inviterUserId = inviterId;
                    this.inviteeEnabled = inviteEnabled;
                    CallSettings.current().saveToken(this.token, this.uid)
                        .setEmail(email)
                        .setSipUsername(sipUsername)
                        .setSipPassword(sipPassword)
                        .setBalance(balance)
                        .setRate(rate)
                        .setPhone(phone)
                        .setCheckCount(checkCount)
                        .setCheckDateText(checkDate)
                        .setInviterId(inviterUserId)
                        .setInviteeEnabled(inviteeEnabled)
                        .commit();
                    notifyInfoLoaded();
                    return;
                }
            } 
        }
        catch (JSONException e) {
        }
        notifyInfoError(-2, context.getString(R.string.network_error));
    }

    /**
     * The server message, or the invalid-data text on failure, is put into the caller's bundle, so
     * listeners get the original request values along with the message.
     */
    protected void parsePhone(Response response, Bundle params) {
        try {
            JSONObject json = parseJson(response);
            if (json != null) {
                int error = json.getInt("error");
                if (error != 0) {
                    params.putString("message", json.getString("message"));
                    notifyPhoneError(error, params);
                    return;
                }
                // Both fields are set in memory before they are saved. If "phone" is missing,
                // balance has already changed but the reply is reported as -2.
                balance = json.getInt("balance");
                phone = json.getString("phone");
                CallSettings.current().setPhone(phone)
                        .setBalance(balance)
                        .commit();
                notifyPhoneBound(params);
                return;
            }
        }
        catch (JSONException e) {
        }
        params.putString("message", CallIndiaApplication.resolveString(R.string.http_error_jsondata_invalid));
        notifyPhoneError(-2, params);
    }

    /**
     * Saves the inviter id and the invitee flag, and reports success with the original request
     * bundle. A missing key or an error reply gives -2 with the same bundle.
     */
    protected void parseInviteStatus (Response response, Bundle params) {
        JSONObject json = parseValidJson(response);
        if (json != null) {
            try {
                inviterUserId = json.getString("inviter_userid");
                inviterUserId = TextUtils.equals(inviterUserId, "0") ? "" : inviterUserId;
                inviteeEnabled = json.getInt("invitee_enable") != 0;
                CallSettings.current().setInviterId(inviterUserId).setInviteeEnabled(inviteeEnabled).commit();
                notifyInviteStatus(params);
                return;
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        notifyInviteStatusError(-2, params);
    }

    protected void parseBalance (Response response) {
        try {
            JSONObject json = parseValidJson(response);
            if (json != null) {
                balance = json.getInt("balance");
                CallSettings.current().setBalance(balance).commit();
                notifyBalanceUpdated();
                return;
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        notifyBalanceError(-2);
    }

    /**
     * Success is reported as event 7 with type 1 through notifyTypeSet. balance is saved, while
     * todayBalance stays in memory only.
     */
    protected void parseTodayBalance (Response response) {
        JSONObject json = parseValidJson(response);
        if (json != null) {
            try {
                balance = json.getInt("balance");
                todayBalance = json.getInt("today_balance");
                CallSettings.current().setBalance(balance).commit();
                notifyTypeSet(1);
                return;
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        notifyTypeError(-2);
    }

    /**
     * Balance, sign count and today's date are saved before signCredit is checked. A reply with
     * sign_credit 0 therefore still updates state but is reported to listeners as error -2.
     */
    protected void parseSignCredit (Response response) {
        JSONObject json = parseValidJson(response);
        if (json != null) {
            try {
                int signCredit = json.getInt("sign_credit");
                balance = json.getInt("balance");
                todayBalance = json.getInt("today_balance");
                int checkCount = json.getInt("sign_times");
                CallSettings.current().setBalance(balance)
                    .setCheckCount(checkCount)
                    .setCheckDate(Calendar.getInstance())
                    .commit();
                if (signCredit > 0) {
                    notifySignCredit(signCredit);
                    return;
                }
            }
            catch (JSONException e) {
            }
        }
        notifySignError(-2);
    }

    /**
     * Uses parseJson so a server error code reaches listeners. After a successful bind,
     * inviteeEnabled is forced to false no matter what the reply holds.
     */
    protected void parseInviter (Response response, Bundle bundle) {
        JSONObject json = parseJson(response);
        if (json != null) {
            try {
                int error = json.getInt("error");
                if (error != 0) {
                    notifyInviterError(error, bundle);
                    return;
                }
                inviterUserId = json.getString("inviter_userid");
                inviterUserId = TextUtils.equals(inviterUserId, "0") ? "" : inviterUserId;
                inviteeEnabled = false;
                CallSettings.current().setInviterId(inviterUserId).setInviteeEnabled(inviteeEnabled).commit();
                notifyInviterSet(bundle);
                return;
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        notifyInviterError(-2, bundle);
    }

    /**
     * These values are kept in memory only and not saved. A missing key midway leaves the earlier
     * fields updated but reports -2. If three rewards are sent, slots 3 and 4 keep their previous
     * values.
     */
    protected void parseSettings (Response response) {
        JSONObject json = parseJson(response);
        if (json != null) {
            try {
                int error = json.getInt("error");
                if (error != 0) {
                    notifySettingsError(error);
                    return;
                }

                creditInitial = json.getInt("credit_initial");
                JSONArray jsonRewards = json.getJSONArray("rewards");
                for (int i = 0; i < jsonRewards.length() && i < rewards.length; i++) {
                    rewards[i] = jsonRewards.getInt(i);
                }
                videoCredit = json.getInt("video_credit");

                todayCount = json.getInt("today_count");
                todayBalance = json.getInt("today_balance");
                dayCreditLimit = json.getInt("day_credit_limit");
                notifySettingsLoaded();
                return;
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        notifySettingsError(-2);
    }

    /**
     * Count and balance are written only to CallSettings, where getInviteCount and
     * getInviteBalance read them.
     */
    protected void parseInviteCount (Response response) {
        JSONObject json = parseValidJson(response);
        if (json != null) {
            try {
                int inviteCount = json.getInt("invite_count");
                int inviteBalance = json.getInt("invite_balance");
                CallSettings.current().setInviteCount(inviteCount)
                    .setInviteBalance(inviteBalance)
                    .commit();
                notifyInviteCountLoaded();
                return;
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        notifyInviteCountError(-2);
    }

    /**
     * Only the reply's validity matters. Any JSON with error 0 counts as sent, and nothing is read
     * from it.
     */
    protected void parseFeedback (Response response) {
        JSONObject json = parseValidJson(response);
        if (json != null) {
            notifyFeedbackSent();
        }
        else {
            notifyFeedbackError(-2);
        }
    }

    /**
     * The "mcc", "prob", "sip_ips" and "interstitial_ad_req" keys are required, and a missing one
     * reports -2. Because sipIp is saved as soon as it is read, a later missing key can leave it
     * updated anyway. Empty arrays become null.
     */
    protected void parseConfig(Response response, Bundle bundle) {
        JSONObject json = parseValidJson(response);
        if (json != null) {
            try {
                JSONArray jsonMccs = json.getJSONArray("mcc");
                String[] mcc = null;
                if (jsonMccs != null && jsonMccs.length() > 0) {
                    mcc = new String[jsonMccs.length()];
                    for (int i = 0; i < jsonMccs.length(); i++) {
                        mcc[i] = jsonMccs.getString(i);
                    }
                }

                JSONArray jsonProbabilities = json.getJSONArray("prob");
                int[] prob = null;
                if (jsonProbabilities != null && jsonProbabilities.length() > 0) {
                    prob = new int[jsonProbabilities.length()];
                    for (int i = 0; i < jsonProbabilities.length(); i++) {
                        prob[i] = jsonProbabilities.getInt(i);
                    }
                }

                // Only the first address in the list is kept and saved.
                JSONArray jsonSipIp = json.getJSONArray("sip_ips");
                if (jsonSipIp != null && jsonSipIp.length() > 0) {
                    sipIp = jsonSipIp.getString(0);
                    CallSettings.current().setSipIp(sipIp).commit();
                }

                JSONArray jsonInterstitialRequests = json.getJSONArray("interstitial_ad_req");
                int[] interstitial = null;
                if (jsonInterstitialRequests != null && jsonInterstitialRequests.length() > 0) {
                    interstitial = new int[jsonInterstitialRequests.length()];
                    for (int i = 0; i < jsonInterstitialRequests.length(); i++) {
                        interstitial[i] = jsonInterstitialRequests.getInt(i);
                    }
                }

                // This key is optional. If it is missing, the previous packageNames is kept; if it
                // is present but empty, packageNames becomes null.
                try {
                    JSONArray jsonPackageNames = json.getJSONArray("package_names");
                    String[] names = null;
                    if (jsonPackageNames != null && jsonPackageNames.length() > 0) {
                        names = new String[jsonPackageNames.length()];
                        for (int i = 0; i < jsonPackageNames.length(); i++) {
                            names[i] = jsonPackageNames.getString(i);
                        }
                    }
                    packageNames = names;
                }
                catch (JSONException e) {
                }

                // -1 marks the key as absent, so 0 and any positive value are accepted and a
                // missing key keeps the previous value.
                int recommend = -1;
                try {
                    recommend = json.getInt("recommend_freecall");
                }
                catch (JSONException e) {
                }
                if (recommend >= 0) {
                    recommendFreecall = recommend;
                }

                int time = -1;
                try {
                    time = json.getInt("native_ad_show_time");
                }
                catch (JSONException e) {
                }
                if (time > 0)
                    nativeAdShowTime = time;
                try {
                    // time is reset to 0 so a missing "slot_ad_type" does not reuse the
                    // native_ad_show_time value read just above.
                    time = 0;
                    time = json.getInt("slot_ad_type");
                }
                catch (JSONException e) {
                }
                if (time > 0)
                    slotAdType = time;

                // Clearing and rebuilding under the map lock means getAdPriority never sees a
                // half-built table. Any exception is swallowed here, leaving whatever entries were
                // added before it.
                synchronized (adPriority) {
                    try {
                        adPriority.clear();
                        JSONArray ad = json.getJSONArray("ad_priority");
                        if (ad != null && ad.length() > 0) {
                            for (int i = 0; i < ad.length(); i ++) {
                                JSONObject item = ad.getJSONObject(i);
                                // Only the first key of each object is used, and any other keys in
                                // that object are ignored.
                                String key = item.keys().next();
                                JSONArray priority = item.getJSONArray(key);
                                List<Integer> adTypes = new ArrayList<Integer>();
                                for (int k = 0; k < priority.length(); k++) {
                                    adTypes.add(priority.getInt(k));
                                }
                                // One priority list may be shared by several tags joined with '_'
                                String[] parts = key.split("_");
                                for (int k = 0; k < parts.length; k++) {
                                    String part = parts[k];
                                    if (part.length() > 0)
                                        adPriority.put(part, adTypes);
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                    }
                }

                // The new arrays are saved first and then assigned to the fields. Slot type, show
                // time, recommend value and package names are saved as the fields now hold them.
                CallSettings.current().setRecommendCodes(mcc)
                    .setRcPriority(prob)
                    .setAdPriority(interstitial)
                    .setNativeAdShowTime(nativeAdShowTime)
                    .setSlotAdType(slotAdType)
                    .setRfcPriority(recommendFreecall)
                    .setPackageNames(packageNames)
                    .commit();
                probabilities = prob;
                mccs = mcc;
                interstitialRequests = interstitial;
                notifyConfigLoaded(bundle);
                return;
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        notifyConfigError(-2, bundle);
    }

    /**
     * Besides caching the price per phone, this overwrites rate with the price of the most
     * recently looked-up number.
     */
    protected void parsePrice(Response response, Bundle bundle) {
        JSONObject json = parseValidJson(response);
        if (json != null) {
            try {
                int price = json.getInt("price");
                String timeZone = json.getString("time_zone");
                String phone = json.getString("phone");
                rate = price;
                priceMap.put(phone, new PhonePrice(price, timeZone));
                notifyPriceLoaded(bundle);
                return;
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Failures use event 15 directly with -2, since this event has no dedicated error helper.
        notifyListeners(15, -2, bundle);
    }

    /**
     * The credits value is passed to listeners in the bundle only and does not change any field.
     */
    protected void parseCredits(Response response, Bundle bundle) {
        JSONObject json = parseValidJson(response);
        if (json != null) {
            try {
                int credits = json.getInt("credits");
                bundle.putInt("credits", credits);
                notifyListeners(17, 0, bundle);
                return;
            }
            catch (JSONException e) {
            }
        }
        notifyListeners(17, -2, bundle);
    }

    /**
     * Updates and saves only balance, then reports event 16 with the caller's bundle.
     */
    protected void parseRefresh(Response response, Bundle bundle) {
        JSONObject json = parseValidJson(response);
        if (json != null) {
            try {
                balance = json.getInt("balance");
                CallSettings.current().setBalance(balance).commit();
                notifyBalanceChanged(bundle);
                return;
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        notifyListeners(16, -2, bundle);
    }

    /**
     * The credit count always goes into the bundle. The balance is read and saved only when
     * credits is above 0, so a zero-credit reply needs no "balance" key.
     */
    protected void parseSurvey(Response response, Bundle bundle) {
        JSONObject json = parseValidJson(response);
        if (json != null) {
            try {
                int credits = json.getInt("survey_credits");
                bundle.putInt("survey_credits", credits);
                if (credits > 0) {
                    balance = json.getInt("balance");
                    CallSettings.current().setBalance(balance).commit();
                }
                notifyListeners(18, 0, bundle);
                return;
            }
            catch (JSONException e) {
            }
        }
        notifyListeners(18, -2, bundle);
    }

    /**
     * The products array is passed on as its JSON text under "products", and callers parse it
     * again themselves.
     */
    protected boolean parseProducts (JSONObject json, Bundle bundle) {
        try {
            bundle.putString("products", json.getJSONArray("products").toString());
            return true;
        }
        catch (JSONException e) {
            return false;
        }
    }

    /**
     * Both "code" and "reason" must be present. If "reason" is missing, nothing is added to the
     * bundle and false is returned.
     */
    protected boolean parseCode (JSONObject json, Bundle bundle) {
        try {
            int code = json.getInt("code");
            String reason = json.getString("reason");
            bundle.putInt("code", code);
            bundle.putString("reason", reason);
            return true;
        }
        catch (JSONException e) {
            return false;
        }
    }

    /**
     * Same update as parseTodayBalance: balance is saved and todayBalance stays in memory. The
     * bundle is not changed.
     */
    protected boolean parseBalanceInfo (JSONObject json, Bundle bundle) {
        try {
            balance = json.getInt("balance");
            todayBalance = json.getInt("today_balance");
            CallSettings.current().setBalance(balance).commit();
            return true;
        }
        catch (JSONException e) {
            return false;
        }
    }

    /**
     * Hands the "infos" array to the shared AppList. Whether loading succeeds is up to AppList;
     * only a missing key returns false.
     */
    protected boolean parseInfos (JSONObject json, Bundle bundle) {
        try {
            JSONArray infos = json.getJSONArray("infos");
            AppList.getInstance().load(infos);
            return true;
        }
        catch (JSONException e) {
            return false;
        }
    }

    /**
     * Works through an invalid reply or an unmatched event number the same way: res stays false
     * and listeners get -2 for that event.
     */
    protected void parseExtra(int event, Response response, Bundle bundle) {
        JSONObject json = parseValidJson(response);
        boolean res = false;
        if (json != null) {
            switch (event) {
                case 19: res = parseProducts(json, bundle);
                                    break;
                case 20: res = parseCode(json, bundle);
                                    break;
                case 21: res = parseBalanceInfo(json, bundle);
                                    break;
                case 22: res = parseInfos(json, bundle);
                                    break;
            }
        }
        if (res)
            notifyListeners(event, 0, bundle);
        else
            notifyListeners(event, -2, bundle);
    }

    /**
     * Returns null for any status other than 200, for a missing or empty Authorization header when
     * the version is not 1, and for read or JSON errors. The body is read once here, so callers
     * must not read it again.
     */
    protected JSONObject parseJson(Response res) {
        JSONObject json = null;
        try {
            if (res.code() == 200) {
                String data;
                if (apiVersion == 1) {
                    data = res.body().string();
                }
                else {
                    // The body is decoded natively using the Authorization header
                    byte[] body = res.body().bytes();
                    String headerToken = res.header("Authorization");
                    if (headerToken == null || headerToken.length() == 0)
                        return null;
                    // The app type, the raw body bytes and the header bytes go to the native
                    // decoder, and its string result is parsed as JSON.
                    data = BaseCoreJni.gdd2j(CallIndiaApplication.getAppType(), body,
                            headerToken.getBytes());
                }
                json = new JSONObject(data);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Returns null when parsing fails or "error" is nonzero. If the "error" key is missing, the
     * exception is caught and the parsed object is returned; for example, {"balance":5} passes as
     * valid.
     */
    protected JSONObject parseValidJson(Response res) {
        JSONObject data = null;
        try {
            data = parseJson(res);
            if (data == null)
                return null;
            int error = data.getInt("error");
            if (error != 0)
                return null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Called from the constructor, so an override changes how every reply body is decoded.
     * Returning 1 switches parseJson to plain text.
     */
    protected int getApiVersion() {
        return 2;
    }

    /**
     * A non-static inner class, so each instance holds a reference to the manager. Its public
     * fields are set once from a price reply.
     */
    public class PhonePrice {
        public int price;
        public String timeZone;
        public PhonePrice(int p, String tz) {
            price = p;
            timeZone = tz;
        }
    }
}
