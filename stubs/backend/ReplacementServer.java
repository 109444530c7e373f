// Stand-in for the app's backend, which cannot be had: a small HTTP server on 127.0.0.1 with the
// logic of every path CallApi posts to, state kept in memory. Bodies are coded with BaseCoreJni:
// requests keyed by the timestamp of "Authorization: <ts>:<productId>", replies by a fresh token
// sent back in the reply's Authorization header. Run alone: java backend.ReplacementServer [port].
// Error codes: 1 bad input, 2 conflict, 3 unknown email, 4 wrong password, 5 invalid token,
// 6 daily credit limit reached, 7 no spins left today; the inviter path uses 1, 13, 14, 15.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import me.freecall.callindia.core.BaseCoreJni;

public class ReplacementServer {
    static final int START_BALANCE = 1000, DAY_LIMIT = 3000, SPINS = 20, VIDEO = 100;
    static final int INVITE = 5000, INSTALL = 300, PHONE = 500;
    static final int[] SIGN = {50, 60, 70, 80, 90, 100, 200}; // by day of the 7-day streak
    static final int[] REWARDS = {0, 10, 20, 30, 50};
    // country code, time zone, price per minute
    static final String[][] PRICES = {{"1", "America/New_York", "20"}, {"44", "Europe/London", "25"},
            {"49", "Europe/Berlin", "30"}, {"91", "Asia/Kolkata", "15"}, {"86", "Asia/Shanghai", "18"},
            {"62", "Asia/Jakarta", "35"}, {"63", "Asia/Manila", "45"}, {"880", "Asia/Dhaka", "40"}};
    // product id, credits, hot, discount
    static final String[][] PRODUCTS = {{"credits_1000", "1000", "0", "1"},
            {"credits_5000", "5000", "1", "0.9"}, {"credits_20000", "20000", "0", "0.8"}};
    // app type, package, title, description
    static final String[][] APPS = {{"1", "me.freecall.callindia", "Call India", "Free calls to India"},
            {"2", "me.freecall.callgermany", "Call Germany", "Free calls to Germany"},
            {"3", "me.freecall.callglobal", "Call Global", "Free calls worldwide"}};
    static final List<String> AUTH = Arrays.asList("account/bind/", "account/bind/phone/", "account/get/",
            "credit/get/", "credit/add/", "credit/sign/", "credit/invite/", "credit/rand/",
            "credit/invite/get/", "rate/phone/", "install/report/", "pollfish/query/", "google/check/",
            "google/pay/");

    public static class Account {
        public String uid, token, aid, sipPassword, email = "", password = "", phone = "", inviter = "";
        public int balance, todayBalance, spins, signTimes, inviteCount, inviteBalance, rate;
        public LocalDate day = LocalDate.now(), lastSign;
        public final Set<String> installs = new HashSet<>();
        // Completed surveys by request uuid, paid once by pollfish/query.
        public final Map<String, Integer> surveys = new HashMap<>();
    }

    protected final HttpServer http;
    protected final Map<String, Account> accounts = new HashMap<>();
    protected final Set<String> orders = new HashSet<>();
    protected final Random random = new SecureRandom();
    protected final Gson gson = new Gson();
    protected int feedbacks, reports;

    public ReplacementServer(int port) {
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        http.createContext("/", this::handle);
    }

    public void start() { http.start(); }

    public void stop() { http.stop(0); }

    public int getPort() { return http.getAddress().getPort(); }

    public synchronized Account account(String uid) { return accounts.get(uid); }

    public static void main(String[] args) {
        ReplacementServer server = new ReplacementServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        server.start();
        System.out.println("Replacement server on 127.0.0.1:" + server.getPort());
    }

    protected void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            int cut = auth == null ? -1 : auth.indexOf(':');
            String pid = cut < 0 ? "" : auth.substring(cut + 1);
            int type = pid.matches("[1-4]") ? Integer.parseInt(pid) : "6".equals(pid) ? 5 : 0;
            byte[] body = ex.getRequestBody().readAllBytes();
            JsonObject req = null;
            if (type != 0) {
                try {
                    String json = BaseCoreJni.gdd2j(type, body, auth.substring(0, cut).getBytes(StandardCharsets.UTF_8));
                    req = JsonParser.parseString(json).getAsJsonObject();
                } catch (RuntimeException e) {
                    req = null;
                }
            }
            JsonObject rsp = req == null ? null : route(ex.getRequestURI().getPath(), req, type);
            if (rsp == null) {
                ex.sendResponseHeaders(req == null ? 400 : 404, -1);
                return;
            }
            String token = Long.toHexString(random.nextLong());
            byte[] out = BaseCoreJni.ged2(type, rsp.toString().getBytes(StandardCharsets.UTF_8),
                    token.getBytes(StandardCharsets.UTF_8));
            ex.getResponseHeaders().set("Authorization", token);
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        } finally {
            ex.close();
        }
    }

    protected synchronized JsonObject route(String path, JsonObject q, int type) {
        if (!path.startsWith("/v2/")) return null;
        path = path.substring(4);
        switch (path) {
            case "account/create/": return create(q, type);
            case "account/login/": return login(q);
            case "feedback/report/": feedbacks++; return ok();
            case "infos/report/": reports++; return ok();
            case "conf/get/": return conf(type);
            case "google/product/": return products();
            case "install/conf/": return installConf(type);
        }
        if (!AUTH.contains(path)) return null;
        Account a = accounts.get(str(q, "uid"));
        if (a == null || !a.token.equals(str(q, "token"))) return error(5, "Invalid token");
        LocalDate today = LocalDate.now();
        if (!today.equals(a.day)) {
            a.day = today;
            a.todayBalance = 0;
            a.spins = 0;
        }
        switch (path) {
            case "account/bind/": return bind(a, q);
            case "account/bind/phone/": return bindPhone(a, q);
            case "account/get/":
                return ok("inviter_userid", a.inviter.isEmpty() ? "0" : a.inviter, "invitee_enable", a.inviter.isEmpty() ? 1 : 0);
            case "credit/get/": return ok("balance", a.balance);
            case "credit/add/": return addCredit(a, num(q, "event_type"), num(q, "credit"));
            case "credit/sign/": return sign(a, today);
            case "credit/invite/": return invite(a, str(q, "invite_uid"));
            case "credit/rand/": return rand(a);
            case "credit/invite/get/": return ok("invite_count", a.inviteCount, "invite_balance", a.inviteBalance);
            case "rate/phone/": return rate(str(q, "phone"));
            case "install/report/": return install(a, str(q, "package_name"), type);
            case "pollfish/query/": {
                Integer credits = a.surveys.remove(str(q, "request_uuid"));
                a.balance += credits == null ? 0 : credits;
                return ok("survey_credits", credits == null ? 0 : credits, "balance", a.balance);
            }
            case "google/check/": {
                String reason = product(str(q, "productid")) == null ? "Unknown product"
                        : a.email.isEmpty() ? "Bind an email before buying" : "";
                return ok("code", reason.isEmpty() ? 0 : 1, "reason", reason);
            }
            default: return pay(a, q);
        }
    }

    protected JsonObject create(JsonObject q, int type) {
        String aid = str(q, "aid");
        Account a = null;
        // One anonymous account per device; an account with an email is reached by login.
        for (Account x : accounts.values())
            if (!aid.isEmpty() && aid.equals(x.aid) && x.email.isEmpty()) a = x;
        if (a == null) {
            a = new Account();
            do a.uid = String.valueOf(10000000 + random.nextInt(90000000)); while (accounts.containsKey(a.uid));
            a.aid = aid;
            a.balance = START_BALANCE;
            a.sipPassword = Long.toHexString(random.nextLong());
            a.rate = Integer.parseInt(price(type == 1 ? "91" : type == 2 ? "49" : "1")[2]);
            accounts.put(a.uid, a);
        }
        a.token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        return ok("uid", a.uid, "token", a.token, "rate", a.rate, "balance", a.balance, "sip", sip(a));
    }

    protected JsonObject login(JsonObject q) {
        String email = str(q, "email");
        Account a = email.isEmpty() ? null : byEmail(email);
        if (a == null) return error(3, "This email is not registered");
        if (!a.password.equals(str(q, "password"))) return error(4, "Wrong password");
        a.token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        LocalDate d = a.lastSign, today = LocalDate.now();
        boolean streak = d != null && !d.isBefore(today.minusDays(1));
        return ok("uid", a.uid, "token", a.token, "balance", a.balance,
                "today_balance", today.equals(a.day) ? a.todayBalance : 0, "rate", a.rate, "phone", a.phone,
                "sign_sequence_times", streak ? a.signTimes : 0,
                "last_sign_date", d == null ? "" : d.getYear() + "-" + d.getMonthValue() + "-" + d.getDayOfMonth(),
                "invitee_enable", a.inviter.isEmpty() ? 1 : 0, "inviter_userid", a.inviter.isEmpty() ? "0" : a.inviter,
                "sip", sip(a));
    }

    protected JsonObject bind(Account a, JsonObject q) {
        String email = str(q, "email"), password = str(q, "password");
        if (email.indexOf('@') < 1 || password.isEmpty()) return error(1, "Invalid email or password");
        Account owner = byEmail(email);
        if (owner != null && owner != a) return error(2, "This email is already registered");
        a.email = email;
        a.password = password;
        return ok("email", email);
    }

    protected JsonObject bindPhone(Account a, JsonObject q) {
        String phone = str(q, "phone");
        if (phone.replaceAll("\\D", "").length() < 5) return error(1, "Invalid phone number");
        for (Account x : accounts.values())
            if (x != a && phone.equals(x.phone)) return error(2, "This phone is bound to another account");
        if (a.phone.isEmpty()) a.balance += PHONE;
        a.phone = phone;
        return ok("balance", a.balance, "phone", phone);
    }

    // event 1 spin, 6 video: both count against the day's limit; 0 only reports the spin count.
    protected JsonObject addCredit(Account a, int event, int credit) {
        if (event == 1 || event == 6) {
            if (a.todayBalance >= DAY_LIMIT) return error(6, "Daily credit limit reached");
            if (event == 1 && a.spins >= SPINS) return error(7, "No spins left today");
            if (credit <= 0 || credit > (event == 1 ? 999 : VIDEO)) return error(1, "Invalid credit");
            credit = Math.min(credit, DAY_LIMIT - a.todayBalance);
            if (event == 1) a.spins++;
            a.balance += credit;
            a.todayBalance += credit;
        } else if (event != 0) {
            return error(1, "Unknown event type");
        }
        return ok("balance", a.balance, "today_balance", a.todayBalance);
    }

    // The streak grows on consecutive days up to 7, then starts over; a missed day resets it.
    protected JsonObject sign(Account a, LocalDate today) {
        if (today.equals(a.lastSign)) return error(2, "Already checked in today");
        a.signTimes = today.minusDays(1).equals(a.lastSign) && a.signTimes < 7 ? a.signTimes + 1 : 1;
        a.lastSign = today;
        int credit = SIGN[a.signTimes - 1];
        a.balance += credit;
        a.todayBalance += credit;
        return ok("sign_credit", credit, "balance", a.balance, "today_balance", a.todayBalance, "sign_times", a.signTimes);
    }

    protected JsonObject invite(Account a, String uid) {
        Account inviter = accounts.get(uid);
        if (!a.inviter.isEmpty()) return error(13, "Inviter already set");
        if (uid.equals(a.uid)) return error(14, "You cannot invite yourself");
        if (inviter == null) return error(1, "Unknown user id");
        if (a.uid.equals(inviter.inviter)) return error(15, "This user was invited by you");
        a.inviter = uid;
        inviter.inviteCount++;
        inviter.inviteBalance += INVITE;
        inviter.balance += INVITE;
        return ok("inviter_userid", uid);
    }

    protected JsonObject rand(Account a) {
        int left = Math.max(0, SPINS - a.spins), room = Math.max(0, DAY_LIMIT - a.todayBalance);
        int[] rewards = new int[REWARDS.length];
        for (int i = 0; i < rewards.length; i++) rewards[i] = Math.min(REWARDS[i], room);
        return ok("credit_initial", left > 0 && room > 0 ? 100 + random.nextInt(100) : 0,
                "rewards", gson.toJsonTree(rewards), "video_credit", Math.min(VIDEO, room), "today_count", left,
                "today_balance", a.todayBalance, "day_credit_limit", DAY_LIMIT);
    }

    protected JsonObject rate(String phone) {
        String[] p = price(phone.replaceAll("\\D", ""));
        if (p == null || phone.replaceAll("\\D", "").length() <= p[0].length()) return error(1, "Unsupported destination");
        return ok("price", Integer.parseInt(p[2]), "time_zone", p[1], "phone", phone);
    }

    protected JsonObject install(Account a, String pkg, int type) {
        boolean known = false;
        for (String[] app : APPS) known |= app[1].equals(pkg) && !app[0].equals(String.valueOf(type));
        if (!known) return error(1, "Unknown package");
        if (a.installs.add(pkg)) a.balance += INSTALL;
        return ok("balance", a.balance);
    }

    // A purchase is credited once, by its token (or order id), for the product it names.
    protected JsonObject pay(Account a, JsonObject q) {
        JsonObject data;
        try {
            data = JsonParser.parseString(str(q, "inapp_purchase_data")).getAsJsonObject();
        } catch (RuntimeException e) {
            return error(1, "Invalid purchase data");
        }
        String[] p = product(str(data, "productId"));
        String order = str(data, "purchaseToken").isEmpty() ? str(data, "orderId") : str(data, "purchaseToken");
        if (p == null || order.isEmpty() || str(q, "inapp_data_signature").isEmpty()) return error(1, "Invalid purchase");
        if (orders.add(order)) a.balance += Integer.parseInt(p[1]);
        return ok("balance", a.balance, "today_balance", a.todayBalance);
    }

    protected JsonObject conf(int type) {
        JsonArray packages = new JsonArray();
        for (JsonElement app : installConf(type).getAsJsonArray("infos"))
            packages.add(app.getAsJsonObject().get("package"));
        JsonArray ad = new JsonArray();
        ad.add(put(new JsonObject(), "0", gson.toJsonTree(new int[] {1, 2, 3})));
        String[] mcc = type == 1 ? new String[] {"404", "405"} : type == 2 ? new String[] {"262"} : new String[] {"310", "234", "262", "404"};
        int[] prob = new int[mcc.length];
        Arrays.fill(prob, 100 / mcc.length);
        return ok("mcc", gson.toJsonTree(mcc), "prob", gson.toJsonTree(prob),
                "sip_ips", gson.toJsonTree(new String[] {"127.0.0.1:5060"}),
                "interstitial_ad_req", gson.toJsonTree(new int[] {1, 3, 5}), "package_names", packages,
                "recommend_freecall", packages.size() > 0 ? 1 : 0, "native_ad_show_time", 5, "ad_priority", ad);
    }

    protected JsonObject products() {
        JsonArray list = new JsonArray();
        for (String[] p : PRODUCTS)
            list.add(put(new JsonObject(), "product_id", p[0], "credits", Integer.parseInt(p[1]),
                    "hot", Integer.parseInt(p[2]), "discount", Double.parseDouble(p[3])));
        return ok("products", list);
    }

    // Recommended apps are the other apps of the family.
    protected JsonObject installConf(int type) {
        JsonArray infos = new JsonArray();
        for (String[] app : APPS)
            if (!app[0].equals(String.valueOf(type)))
                infos.add(put(new JsonObject(), "desc", app[3], "title", app[2], "icon", "", "package", app[1]));
        return ok("infos", infos);
    }

    protected Account byEmail(String email) {
        for (Account x : accounts.values())
            if (email.equalsIgnoreCase(x.email)) return x;
        return null;
    }

    protected JsonObject sip(Account a) {
        return put(new JsonObject(), "username", a.uid, "password", a.sipPassword);
    }

    // Longest country code that starts the number.
    protected static String[] price(String digits) {
        String[] best = null;
        for (String[] p : PRICES)
            if (digits.startsWith(p[0]) && (best == null || p[0].length() > best[0].length())) best = p;
        return best;
    }

    protected static String[] product(String id) {
        for (String[] p : PRODUCTS)
            if (p[0].equals(id)) return p;
        return null;
    }

    protected static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    protected static int num(JsonObject o, String key) {
        try {
            return Integer.parseInt(str(o, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    protected static JsonObject ok(Object... kv) {
        return put(put(new JsonObject(), "error", 0), kv);
    }

    protected static JsonObject error(int code, String message) {
        return put(new JsonObject(), "error", code, "message", message);
    }

    protected static JsonObject put(JsonObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            String key = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add(key, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(key, (Number) v);
            else o.addProperty(key, String.valueOf(v));
        }
        return o;
    }
}
