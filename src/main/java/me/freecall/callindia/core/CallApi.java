/*
 * Sends the app's account, credit, configuration, report and purchase requests to a backend over
 * HTTPS and routes each outcome back to one ResultListener. Each public request method first
 * checks that base parameters were set. It then merges them with its own fields and a timestamp
 * into a map, and tags a Bundle with an event number, often with a caller tag. post serializes the
 * map to JSON and stores it with the URL in that Bundle; postEncrypted encrypts it natively and
 * enqueues it, and the same Bundle comes back through BundleCallback to onFailure or onSuccess. A
 * failed request to the main host is redirected once to the backup host before the listener hears
 * of the error, and calls not sent to the report host are logged as CallInterfaceEvent analytics.
 */
package me.freecall.callindia.core;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.os.Bundle;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import me.freecall.callgermany.R;
import me.freecall.callindia.CallIndiaApplication;
import me.freecall.callindia.core.net.BundleCallback;
import me.freecall.callindia.core.net.ResponseCallback;
import me.freecall.callindia.analytics.CallInterfaceEvent;

/**
 * Acts as its own ResponseCallback, so every enqueued request reports back here first;
 * setBaseParams and setListener are expected to be called before any request method.
 */
public class CallApi implements ResponseCallback {

    /**
     * Selects the path prefix in initPaths and, in post and retryOnBackup, whether a request is
     * actually sent; only a value other than 1 leads to network traffic.
     */
    protected int version = 1;
    protected String hostUrl;
    protected String retryHostUrl;
    protected String reportHostUrl;
    protected OkHttpClient client;
    /**
     * Shared fields copied into every request body by newParams; while null or empty, each request
     * method returns early without sending.
     */
    protected Map<String, Object> baseParams;
    protected ResultListener listener;

    /**
     * Paths default to "" and only initPaths fills them, so in version 1 the paths assigned only
     * in the else branch stay empty.
     */
    protected String createPath = "";
    protected String bindPath = "";
    protected String loginPath = "";
    protected String bindPhonePath = "";
    protected String getAccountPath = "";
    protected String creditGetPath = "";
    protected String creditAddPath = "";
    protected String creditSignPath = "";
    protected String creditInvitePath = "";
    protected String creditRandPath = "";
    protected String inviteGetPath = "";
    protected String feedbackPath = "";
    protected String confPath = "";
    protected String infosPath = "";
    protected String ratePhonePath = "";
    protected String installReportPath = "";
    protected String pollfishRequestPath = "";
    protected String pollfishQueryPath = "";
    protected String googleProductPath = "";
    protected String googleCheckPath = "";
    protected String googlePayPath = "";
    protected String installConfPath = "";
    protected String extraPath = "";

    public CallApi(int version) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.retryOnConnectionFailure(true);
        builder.sslSocketFactory(createSocketFactory());
        builder.hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        client = builder.build();

        hostUrl = CallIndiaApplication.getAppContext().getString(R.string.freecall_host_url);
        retryHostUrl = CallIndiaApplication.getAppContext().getString(R.string.freecall_retry_host_url);
        reportHostUrl = CallIndiaApplication.getAppContext().getString(R.string.freecall_report_host_url);

        // Must be assigned before initPaths, which reads it to choose between the v1 and v2 path
        // sets.
        this.version = version;
        this.initPaths();
    }

    /**
     * Receives every request result; the Bundle carries "event", "post_url", "json_data" and,
     * where set, "caller_tag", so one listener can tell which call finished.
     */
    public interface ResultListener {
        /**
         * Called for any HTTP response, not only status 200, so the listener has to check the
         * status code itself.
         */
        void onSuccess(Bundle bundle, Response response);

        void onError(Bundle bundle);
    }

    protected void initPaths() {
        if (version == 1) {
            createPath = "/v1/account/create/";
            bindPath = "/v1/account/bind/";
            loginPath = "/v1/account/login/";
            bindPhonePath = "/v1/account/bind/phone/";
            getAccountPath = "/v1/account/get/";
            creditGetPath = "/v1/credit/get/";
            creditAddPath = "/v1/credit/add/";
            creditSignPath = "/v1/credit/sign/";
            creditInvitePath = "/v1/credit/invite/";
            creditRandPath = "/v1/credit/rand/";
            inviteGetPath = "/v1/credit/invite/get/";
            feedbackPath = "/v1/feedback/report/";
            confPath = "/v1/conf/get/";
            infosPath = "/v1/infos/report/";
            ratePhonePath = "/v1/rate/phone/";
            installReportPath = "/v1/install/report/";
        } else {
            createPath = "/v2/account/create/";
            bindPath = "/v2/account/bind/";
            loginPath = "/v2/account/login/";
            bindPhonePath = "/v2/account/bind/phone/";
            getAccountPath = "/v2/account/get/";
            creditGetPath = "/v2/credit/get/";
            creditAddPath = "/v2/credit/add/";
            creditSignPath = "/v2/credit/sign/";
            creditInvitePath = "/v2/credit/invite/";
            creditRandPath = "/v2/credit/rand/";
            inviteGetPath = "/v2/credit/invite/get/";
            feedbackPath = "/v2/feedback/report/";
            confPath = "/v2/conf/get/";
            infosPath = "/v2/infos/report/";
            ratePhonePath = "/v2/rate/phone/";
            installReportPath = "/v2/install/report/";
            // These paths exist only in the non-1 branch, matching the fact that post sends
            // nothing for version 1.
            pollfishRequestPath = "/v2/pollfish/request/";
            pollfishQueryPath = "/v2/pollfish/query/";
            googleProductPath = "/v2/google/product/";
            googleCheckPath = "/v2/google/check/";
            googlePayPath = "/v2/google/pay/";
            installConfPath = "/v2/install/conf/";
        }
    }

    public void createAccount() {
        // Guard needed because newParams copies baseParams with putAll, which would fail on a null
        // map.
        if (!hasBaseParams()) return;

        Map<String, Object> params = newParams();
        post(hostUrl + createPath, params, newEventBundle(1));
    }

    public void bindAccount(String uid, String token, String email, String password) {
        if (!hasBaseParams()) return;

        Map<String, Object> params = newParams();
        params.put("uid", uid);
        params.put("token", token);
        // Fixed platform value; the same "3" is sent by login.
        params.put("plat", "3");
        params.put("email", email);
        params.put("password", password);
        post(hostUrl + bindPath, params, newEventBundle(2));
    }

    public void login(String email, String password) {
        if (!hasBaseParams()) return;

        Map<String, Object> params = newParams();
        params.put("plat", "3");
        params.put("email", email);
        params.put("password", password);
        post(hostUrl + loginPath, params, newEventBundle(3));
    }

    public void bindPhone(String uid, String token, String phone, int tag) {
        if (!hasBaseParams()) return;

        Map<String, Object> params = newParams();
        params.put("uid", uid);
        params.put("token", token);
        params.put("phone", phone);
        params.put("verify", 1);
        // caller_tag is never sent to the server; it only rides in the Bundle so the caller can
        // match the result to its own request.
        Bundle bundle = newEventBundle(4);
        bundle.putInt("caller_tag", tag);
        post(hostUrl + bindPhonePath, params, bundle);
    }

    public void getAccount(String uid, String token) {
        if (!hasBaseParams()) return;

        Map<String, Object> params = newParams();
        params.put("uid", uid);
        params.put("token", token);
        post(hostUrl + getAccountPath, params, newEventBundle(5));
    }

    public void getCredit(String uid, String token) {
        if (!hasBaseParams()) return;

        Map<String, Object> params = newParams();
        params.put("uid", uid);
        params.put("token", token);
        post(hostUrl + creditGetPath, params, newEventBundle(6));
    }

    public void addCredit(String uid, String token, final int event_type, int credit) {
        if (!hasBaseParams()) return;

        Map<String, Object> params = newParams();
        params.put("uid", uid);
        params.put("token", token);
        params.put("event_type", event_type);
        params.put("credit", credit);
        post(hostUrl + creditAddPath, params, newEventBundle(7));
    }

    public void signCredit(String uid, String token) {
        if (!hasBaseParams()) return;

        Map<String, Object> params = newParams();
        params.put("uid", uid);
        params.put("token", token);
        post(hostUrl + creditSignPath, params, newEventBundle(8));
    }

    public void inviteFriend(String uid, String token, String inviteUid, int tag) {
        if (!hasBaseParams()) return;

        Map<String, Object> params = newParams();
        params.put("uid", uid);
        params.put("token", token);
        params.put("invite_uid", inviteUid);
        Bundle bundle = newEventBundle(9);
        bundle.putInt("caller_tag", tag);
        post(hostUrl + creditInvitePath, params, bundle);
    }

    public void fetchRandomCredit(String uid, String token, int cc, boolean lc) {
        if (!hasBaseParams()) return;

        Map<String, Object> params = newParams();
        params.put("uid", uid);
        params.put("token", token);
        params.put("cc", cc);
        // The boolean travels as 1 or 0 rather than true or false in the JSON body.
        params.put("lc", lc ? 1 : 0);
        post(hostUrl + creditRandPath, params, newEventBundle(10));
    }

    public void getInviteList(String uid, String token) {
        if (!hasBaseParams()) return;

        Map<String, Object> params = newParams();
        params.put("uid", uid);
        params.put("token", token);
        post(hostUrl + inviteGetPath, params, newEventBundle(11));
    }

    public void getConf(int tag) {
        if (!hasBaseParams()) return;

        Map<String, Object> params = newParams();
        Bundle bundle = newEventBundle(13);
        bundle.putInt("caller_tag", tag);
        post(hostUrl + confPath, params, bundle);
    }

    public void ratePhone(String uid, String token, String phone, int tag) {
        if (!hasBaseParams()) return;

        Map<String, Object> params = newParams();
        params.put("phone", phone);
        params.put("uid", uid);
        params.put("token", token);
        Bundle bundle = newEventBundle(15);
        bundle.putInt("caller_tag", tag);
        post(hostUrl + ratePhonePath, params, bundle);
    }

    public boolean reportFeedback(String uid, String token, String content, String email, String log) {
        if (!this.hasBaseParams()) return false;

        Map<String, Object> params = newParams();
        params.put("uid", uid);
        params.put("token", token);
        params.put("email", email);
        params.put("content", content);
        params.put("log", log);
        post(hostUrl + feedbackPath, params, newEventBundle(12));
        // True only means the request was handed to post, not that the server accepted it; the
        // same holds for the other boolean request methods.
        return true;
    }

    public void reportInstall(String uid, String token, String packageName, int tag) {
        if (!hasBaseParams()) return;

        Map<String, Object> params = newParams();
        params.put("uid", uid);
        params.put("token", token);
        params.put("package_name", packageName);
        Bundle bundle = newEventBundle(16);
        bundle.putInt("caller_tag", tag);
        post(hostUrl + installReportPath, params, bundle);
    }

    public boolean reportInfos(String uid, String token, Map<String, Object> infos) {
        if (!hasBaseParams()) return false;

        Map<String, Object> params = newParams();
        params.put("uid", uid);
        params.put("token", token);
        // Entries from infos are put after uid and token, so an info key named "uid", "token" or
        // "ts" replaces that value.
        for (Map.Entry<String, Object> entry : infos.entrySet()) {
            params.put(entry.getKey(), entry.getValue());
        }
        // Uses reportHostUrl, so both result handlers skip analytics for it, and retryOnBackup
        // does not redirect it unless reportHostUrl begins with hostUrl.
        post(reportHostUrl + infosPath, params, newEventBundle(14));
        return true;
    }

    public boolean queryPollfish(String request_uuid, String uid, String token, int tag) {
        if (!hasBaseParams()) return false;

        Map<String, Object> params = newParams();
        params.put("request_uuid", request_uuid);
        params.put("uid", uid);
        params.put("token", token);
        // postWithEvent prefixes hostUrl and puts the event and tag in the Bundle in one step.
        postWithEvent(pollfishQueryPath, 18, params, tag);

        return true;
    }

    public boolean requestPollfish(int tag) {
        if (!hasBaseParams()) return false;

        Map<String, Object> params = newParams();
        postWithEvent(googleProductPath, 19, params, tag);

        return true;
    }

    public boolean checkGooglePurchase(String uid, String token, String productid, int tag) {
        if (!hasBaseParams()) return false;

        Map<String, Object> params = newParams();
        params.put("uid", uid);
        params.put("token", token);
        params.put("productid", productid);
        postWithEvent(googleCheckPath, 20, params, tag);

        return true;
    }

    public boolean payGoogle(String uid, String token, String cent, String inapp_purchase_data, String inapp_data_signature, String purchase_token, boolean from_user, int tag) {
        if (!hasBaseParams()) return false;

        Map<String, Object> params = newParams();
        params.put("uid", uid);
        params.put("token", token);
        params.put("cent", cent);
        params.put("inapp_purchase_data", inapp_purchase_data);
        params.put("inapp_data_signature", inapp_data_signature);
        // Built by hand instead of through postWithEvent so it can also carry from_user and
        // purchase_token.
        Bundle bundle = new Bundle();
        bundle.putInt("event", 21);
        bundle.putInt("caller_tag", tag);
        bundle.putBoolean("from_user", from_user);
        // purchase_token stays in the Bundle only and is not part of the posted parameters.
        bundle.putString("purchase_token", purchase_token);
        post(hostUrl + googlePayPath, params, bundle);

        return true;
    }

    public boolean queryInstallConf(int tag) {
        if (!hasBaseParams()) return false;

        Map<String, Object> params = newParams();
        postWithEvent(installConfPath, 22, params, tag);

        return true;
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public void setBaseParams(Map<String, Object> params) {
        baseParams = params;
    }

    /**
     * An empty map counts the same as none, so setting an empty map also disables every request.
     */
    protected boolean hasBaseParams() {
        return baseParams != null && baseParams.size() != 0;
    }

    /**
     * Each call gets a fresh map, so per-request puts never leak into baseParams.
     */
    protected Map<String, Object> newParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.putAll(baseParams);
        // Added after putAll, so a base key named "ts" is replaced by the current time in
        // milliseconds.
        params.put("ts", System.currentTimeMillis());
        return params;
    }

    protected Bundle newEventBundle(int event) {
        Bundle bundle = new Bundle();
        bundle.putInt("event", event);
        return bundle;
    }

    /**
     * Produces the same Bundle as newEventBundle plus putInt of caller_tag, always against
     * hostUrl.
     */
    protected void postWithEvent(String path, int event, Map<String, Object> params, int tag) {
        Bundle bundle = new Bundle();
        bundle.putInt("event", event);
        bundle.putInt("caller_tag", tag);
        post(hostUrl + path, params, bundle);
    }

    protected void post(String url, Map<String, Object> params, Bundle bundle) {
        // A new Gson per call turns the merged map into the JSON text that is both sent and kept
        // for a retry.
        String data = new com.google.gson.Gson().toJson(params);
        // Kept in the Bundle so retryOnBackup can re-post the exact body without the original map.
        bundle.putString("json_data", data);

        // Store the full url in the bundle
        bundle.putString("post_url", url);

        // Requests are only sent for protocol versions other than 1.
        if (version != 1) {
            postEncrypted(url, data, bundle);
        }
    }

    protected void postEncrypted(String url, String data, Bundle bundle) {
        // One timestamp string feeds both the native encryption call and the Authorization header,
        // so a retry builds a fresh pair rather than reusing the first.
        String timestamp = "" + System.currentTimeMillis();

        // Encrypt the json data natively, keyed by the app type and the timestamp.
        byte[] result = BaseCoreJni.ged2(CallIndiaApplication.getAppType(), data.getBytes(), timestamp.getBytes());
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), result);

        // Append this at http header.
        String dataSign = timestamp + ":" + CallIndiaApplication.getProductId();

        Request request = new Request.Builder().url(url).header("Authorization", dataSign)
                .post(body).build();

        // The request is asynchronous; BundleCallback hands the same Bundle back to onFailure or
        // onSuccess of this object.
        client.newCall(request).enqueue(new BundleCallback(bundle, this));
    }

    /**
     * Builds a TLS context with default key and trust managers and a fresh SecureRandom for the
     * client.
     */
    protected SSLSocketFactory createSocketFactory() {
        SSLSocketFactory factory = null;
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Default trust managers: server certificates are checked against the system CAs.
            sslContext.init(null, null, new SecureRandom());
            factory = sslContext.getSocketFactory();
        } catch (Exception ex) {
        }
        return factory;
    }

    // Return true means this request is going to retry on backup server.
    protected boolean retryOnBackup(Bundle bundle) {
        String url = bundle.getString("post_url");
        // Redirects only when the URL starts with hostUrl and a non-empty backup host different
        // from hostUrl is configured.
        if (url.indexOf(hostUrl) == 0
                && retryHostUrl != null
                && retryHostUrl.length() > 0 && !hostUrl.equals(retryHostUrl)) {
            // Only retry when the url prefix is host_url.
            String data = bundle.getString("json_data");
            // Swaps only the host prefix: with hostUrl H and URL H + "/v2/conf/get/", the new URL
            // is the backup host + "/v2/conf/get/".
            String finalUrl = retryHostUrl + url.substring(hostUrl.length());
            // Updated before re-posting so a second failure sees a URL that no longer starts with
            // hostUrl.
            bundle.putString("post_url", finalUrl);

            if (version == 1) {
                // Protocol version 1 requests are not re-sent.
                bundle.getString("data_sign");
            } else {
                // Re-uses the same Bundle, so event, caller_tag and other extras reach the
                // listener unchanged after the retry.
                postEncrypted(finalUrl, data, bundle);
            }
            return true;
        }
        return false;
    }

    // ResponseCallback implementations

    @Override
    public void onFailure(Bundle extra, IOException e) {
        String url = extra.getString("post_url");
        int event = extra.getInt("event");

        // Calls to the report host are left out of analytics, on failure as in onSuccess.
        if (url.indexOf(reportHostUrl) != 0) {
            CallInterfaceEvent evt = new CallInterfaceEvent();
            evt.withMethod(event).withUrl(url).withSuccess(false);
            // -1 marks a transport failure, as opposed to the HTTP status logged in onSuccess.
            evt.withErrCode(-1).withErrMsg(e.getMessage());
            evt.send();
        }

        // A retried url no longer starts with hostUrl, so a request is retried at most once.
        if (retryOnBackup(extra)) {
            return;
        }

        if (listener != null) {
            listener.onError(extra);
        }
    }

    @Override
    public void onSuccess(Bundle extra, Response rsp) {
        // The listener sees the Response before the analytics event reads its status code.
        if (listener != null) {
            listener.onSuccess(extra, rsp);
        }

        String url = extra.getString("post_url");
        int event = extra.getInt("event");
        int status = rsp.code();
        // Only exactly 200 counts as success; a 201 or 204 is logged as unsuccessful with that
        // code as errCode.
        boolean success = status == 200;

        if (url.indexOf(reportHostUrl) != 0) {
            CallInterfaceEvent evt = new CallInterfaceEvent();
            evt.withMethod(event).withUrl(url).withSuccess(success);
            evt.withErrCode(status);
            evt.send();
        }
    }
}
