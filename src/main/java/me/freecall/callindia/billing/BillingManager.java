/*
 * Sells in-app credit products in stages: connect asks AccountManager for the product list,
 * onEvent parses the reply, startConnection opens the billing client, and applyProductDetails
 * keeps only products the store returned, setting state to 0. Purchases from the purchase flow or
 * the delayed queryPurchases check go to the server through reportPurchase, and the server's reply
 * returns through onEvent to handlePurchaseResult, which consumes the purchase and tells the
 * listener. The state field records the last stage reached or failed, and failures are also logged
 * as PurchaseEvent actions.
 */
package me.freecall.callindia.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.freecall.callgermany.R;
import me.freecall.callindia.core.AccountManager;
import me.freecall.callindia.core.ActionListener;
import me.freecall.callindia.analytics.PurchaseEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager implements PurchasesUpdatedListener, ActionListener {

    /**
     * Created by the first getInstance call; peekInstance returns null before that.
     */
    private static BillingManager instance = null;
    private Context context;
    private BillingClient billingClient;
    // 0 ready, 1 idle, 2 loading, 3 product request failed, 4 no products,
    // 5 disconnected, 6 setup failed, 7 product query failed
    private int state = 1;
    /**
     * True only between a successful setup callback and a disconnect; while set, startConnection
     * skips reconnecting and only re-queries details.
     */
    private boolean connected = false;
    /**
     * Filled in server order by the product list reply, then replaced by the subset that has store
     * details.
     */
    private List<Product> products = new ArrayList<>();
    /**
     * Store details keyed by productId; purchase can only launch a flow for an id present here.
     */
    private Map<String, SkuDetails> skuDetails = new HashMap<>();
    private String errorMessage = "";
    private PurchaseListener listener;

    private BillingManager(Context context){
        this.context = context;
    }

    /**
     * Only the first call's context is kept; later arguments are ignored.
     */
    public static BillingManager getInstance(Context context){
        if(instance == null) {
            instance = new BillingManager(context);
        }
        return instance;
    }

    public static BillingManager peekInstance(){
        return instance;
    }

    public synchronized void setListener(PurchaseListener l){
        this.listener = l;
    }

    /**
     * Both notify methods hold the same lock as setListener, so the listener is read and called
     * while no other thread is replacing it.
     */
    protected synchronized void notifyResult(int result, boolean fromUser){
        if(listener != null){
            listener.onResult(result, fromUser);
        }
    }
    protected synchronized void notifyReady(){
        if(listener != null){
            listener.onReady();
        }
    }
    /**initialize
     * */
    public void connect(){
        // Returning on states 0 and 2 stops repeat calls from re-registering with AccountManager
        // or opening a second connection; any failure state allows a retry.
        if(state == 2 || state == 0){
            //already loading or ready, no need to init again!
            return;
        }
        state = 2;
        // Without a product list, the list is requested from the server, and the reply comes back
        // to onEvent as request type 19.
        if(products.size() == 0)
        {
            AccountManager.peekInstance().addListener(this);
            AccountManager.peekInstance().requestPollfish();
        }
        else
        {
            // With products already known but no store details, only the connection and details
            // query are redone.
            if(skuDetails.size() == 0){
                //need connect
                startConnection();
            }
        }
    }

    public List<Product> getProducts(){return products;}


    public int getState(){return state;}

    /**purchase
     *
     * */
    public int purchase(Activity activity, String sku){
        // Returns -1 for an id not in products and for one without store details; otherwise
        // returns the billing client's response code, where 0 means the flow was launched.
        Product product = findProduct(sku);
        if(product == null){
            return -1;
        }
        SkuDetails details = skuDetails.get(sku);
        if(details == null){
            errorMessage = context.getString(R.string.error_product_wrong);
            return -1;
        }
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(details)
                .build();
        BillingResult responseCode = billingClient.launchBillingFlow(activity, flowParams);

        return responseCode.getResponseCode();
    }


    @Override
    public boolean accepts(int reason, int extra) {
        // Limits the AccountManager events delivered to onEvent to the product list reply (19) and
        // the purchase report reply (21).
        return reason == 19 || reason == 21;
    }

    @Override
    public void onEvent(int requestType, int msgResult, Bundle data) {
        if(requestType == 19){ // product list reply
            if(msgResult == 0){
                try {
                    String json = data.getString("products");
                    JSONArray array = new JSONArray(json);
                    // Each entry needs product_id and credits; hot counts only when it equals 1,
                    // and a missing hot or discount keeps the defaults false and 1.0.
                    for(int i=0 ;i< array.length() ; i++){
                        JSONObject obj = array.getJSONObject(i);
                        String productId = obj.getString("product_id");
                        boolean hot = false;
                        try {
                            hot = obj.getInt("hot") == 1;
                        }catch (JSONException e){}
                        double discount = 1.0;
                        try {
                            double d = obj.getDouble("discount");
                            // A discount of 0.8 is kept; 0 or 1.5 falls back to 1.0, which
                            // formatPrice treats as no discount.
                            if(d <= 0 || d > 1.0) {
                                d = 1.0;
                            }
                            discount = d;
                        }catch (JSONException e){}
                        // A missing product_id or credits throws to the outer catch, which keeps
                        // the entries already added and leaves state at 2 without connecting.
                        int credits = obj.getInt("credits");
                        Product pd = new Product();
                        pd.productId = productId;
                        pd.hot = hot;
                        pd.discount = discount;
                        pd.credits = credits;
                        products.add(pd);
                    }

                    if(products.size() > 0){
                        //re init to load the products info!
                        startConnection();
                    }else
                    {
                        state = 4;
                    }

                } catch (JSONException e) {
                };

            }else {
                //failed
                state = 3;
                new PurchaseEvent().withAction(1).withResult(msgResult).send();
            }
        }else if(requestType == 21){ // purchase report reply
            handlePurchaseResult(msgResult, data);
        }
    }

    protected void handlePurchaseResult(int result, Bundle data){
        boolean fromUser = data.getBoolean("from_user");
        String purchaseToken = data.getString("purchase_token");
        // On success the purchase is consumed, so the same product can be bought again, and the
        // listener gets 0; any failure reaches the listener as -1001 and is logged with the
        // server's code.
        if(result == 0){
            consumePurchase(purchaseToken);
            notifyResult(0, fromUser);
            new PurchaseEvent().withAction(6).withResult(0).send();
        }else {
            notifyResult(-1001, fromUser);
            new PurchaseEvent().withAction(6).withResult(result).send();
        }

    }

    /**connect to google play service
     * */
    private void startConnection(){
        // The client is built once, with this object as its purchase listener, so
        // launchBillingFlow results arrive in onPurchasesUpdated.
        if(billingClient == null) {
            billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
            connected = false;
        }
        if(!connected) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    int responseCode = result.getResponseCode();
                    // After a successful setup, details are queried to fill prices and owned
                    // purchases are checked; a failed setup sets state 6 and logs action 2 with
                    // the code.
                    if (responseCode == 0) {
                        //connected!
                        connected = true;
                        queryProductDetails();
                        queryPurchases();
                    } else {
                        //failed
                        state = 6;
                        new PurchaseEvent().withAction(2).withResult(responseCode).send();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    //disconnected
                    state = 5;
                    // Clearing connected makes the next startConnection reconnect instead of only
                    // re-querying details.
                    connected = false;
                    new PurchaseEvent().withAction(2).withResult(-1).send();
                }
            });
        }else {
            queryProductDetails();
        }
    }

    /**query the details product from google play
     * */
    private void queryProductDetails(){
        if(products.size() == 0){
            return;
        }
        List<String> productIds = new ArrayList<>();
        for(Product p: products){
            productIds.add(p.productId);
        }
        SkuDetailsParams.Builder
                params = SkuDetailsParams.newBuilder()
                .setSkusList(productIds)
                .setType("inapp");
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                if(result.getResponseCode() == 0){
                    applyProductDetails(skuDetailsList);
                }else {
                    state = 7;
                    new PurchaseEvent().withAction(4).withResult(result.getResponseCode()).send();
                }
            }
        });
    }

    /**put the details(price) into products
     * */
    private void applyProductDetails(List<SkuDetails> skus){
        // Products keep their server order and survive only if some store entry's a() equals their
        // productId; each match also gets price, displayPrice and a skuDetails entry.
        List<Product> valids = new ArrayList<>();
        for(int i=0 ; i< products.size() ; i++){
            Product p = products.get(i);
            for(SkuDetails sku: skus){
                if(sku.a().equals(p.productId)){
                    p.price = sku.c();
                    p.displayPrice = formatPrice(p.price, p.discount);
                    valids.add(p);
                    skuDetails.put(p.productId, sku);
                    break;
                }
            }
        }

        // The old list is cleared before replacement, so a caller still holding it from
        // getProducts sees it empty; with no matches the old list stays and state becomes 7.
        if(valids.size() > 0){
            products.clear();
            products = valids;
            state = 0;
        }else {
            //wrong products
            state = 7;
            new PurchaseEvent().withAction(4).withResult(-1).send();
        }
    }

    /**response the purchase activity
     * */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        int responseCode = result.getResponseCode();
        // Result 0 with purchases reports each to the server as user-initiated; any other result
        // goes straight to the listener with the raw billing code and is logged as action 5.
        if(responseCode == 0 && purchases != null){
            for(Purchase purchase: purchases){
                reportPurchase(purchase, true);
            }
        }else {
            if(purchases != null && purchases.size() > 0){
                Purchase purchase = purchases.get(0);
            }
            notifyResult(responseCode, true);
            new PurchaseEvent().withAction(5).withResult(responseCode).send();
        }

    }


    /**
     * Shows price divided by discount, keeping the leading non-digit text: "$4.99" with discount
     * 0.5 splits into "$" and 4.99, and 4.99 / 0.5 gives "$9.98".
     */
    protected String formatPrice(String price, double discount){
        if(discount >= 1.0){
            return price;
        }
        int pos = 0;
        for(pos = 0 ; pos < price.length(); pos++){
            if(price.charAt(pos) >= 0x30 && price.charAt(pos) <= 0x39){
                break;
            }
        }
        // A price that starts with a digit has no prefix to keep and is returned unchanged.
        if(pos == 0){
            //invalid number
            return price;
        }
        String curr = price.substring(0, pos);
        try{
            // A number part that does not parse, such as an empty one or "1,299.00" with a
            // grouping comma, throws, and the price is returned unchanged.
            Double base = Double.parseDouble(price.substring(pos));
            double d = base/discount;
            DecimalFormat df = new DecimalFormat("##0.00");
            price = curr + df.format(d);
        }catch (NumberFormatException e){};
        return price;
    }

    /**find a product by productId
     * */
    protected Product findProduct(String sku){
        for(Product p: products){
            if(p.productId.equals(sku)){
                return p;
            }
        }
        return null;
    }




    protected void queryPurchases(){
        // Runs on its own thread after a 3 second pause, so the setup callback is not held up;
        // purchases are reported with fromUser false, and only when the query returns 0.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                //query after 3s
                try{
                    Thread.sleep(3000);
                }catch (InterruptedException e){e.printStackTrace();};
                Purchase.PurchasesResult res = billingClient.queryPurchases("inapp");
                BillingResult result = res.getBillingResult();
                List<Purchase> purchases = res.getPurchasesList();
                if(result.getResponseCode() == 0) {
                    for (Purchase purchase : purchases) {
                        reportPurchase(purchase, false);
                    }
                }
            }
        });
        t.start();
    }
    /**report the purchase
     * */
    protected void reportPurchase(Purchase purchase, boolean fromUser){
        String originalJson = purchase.e();
        String signature = purchase.f();
        String orderId = purchase.b();
        String productId = purchase.a();
        purchase.c();
        purchase.d();

        // A user-initiated purchase tells the listener it is ready before the server call; a
        // purchase whose id has no stored details is sent with an empty price.
        if(fromUser){
            notifyReady();
        }
        SkuDetails skuDetails = this.skuDetails.get(productId);
        String price = skuDetails == null ? "" : skuDetails.c();
        // The server's answer arrives later in onEvent as request type 21 and is handled by
        // handlePurchaseResult.
        AccountManager.peekInstance().payGoogle(price, originalJson, signature, orderId, fromUser);
    }

    protected void consumePurchase(String purchaseToken){
        ConsumeParams params = ConsumeParams.newBuilder()
                .a(purchaseToken)
                .build();
        billingClient.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult result, String purchaseToken) {
            }
        });
    }

    /**
     * onResult gets 0 on success, -1001 when the server rejects the report, or a raw billing code
     * from the purchase flow; onReady fires before a user purchase is reported.
     */
    public interface PurchaseListener{
        void onResult(int resultCode, boolean fromUser);
        void onReady();
    }
}
