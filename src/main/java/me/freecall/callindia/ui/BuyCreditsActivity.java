/*
 * Shows the credit products in a two-column grid and drives a purchase through a fixed sequence. A
 * product click first requires an account email; the server check is then run through
 * AccountManager.checkGooglePurchase, and only a zero error code starts the BillingManager
 * purchase flow. Billing and account callbacks may arrive off the UI thread, so onEvent, onResult
 * and onReady only post numbered messages to the handler, which changes dialogs and views on the
 * main thread. The activity registers itself as listener with both singletons in onCreate and
 * detaches in onDestroy. The dialog fields are set to null whenever dismissed, so each can be
 * reshown.
 */
package me.freecall.callindia.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import me.freecall.callgermany.R;
import me.freecall.callindia.analytics.PurchaseEvent;
import me.freecall.callindia.billing.BillingManager;
import me.freecall.callindia.billing.Product;
import me.freecall.callindia.core.AccountManager;
import me.freecall.callindia.core.ActionListener;
import me.freecall.callindia.ui.recyclerview.adapter.ProductAdapter;

public class BuyCreditsActivity extends AppCompatActivity implements ActionListener,BillingManager.PurchaseListener,
        ProductAdapter.ProductClickListener {

    private Dialog loadingDialog;
    /**
     * Holds the loading dialog shown while the server purchase check for productId is pending.
     * Handler cases 2 and 3 dismiss it.
     */
    private Dialog purchaseDialog = null;
    /**
     * Created at most once by showProcessingDialog. It is closed only when a synced purchase
     * result arrives.
     */
    private Dialog processingDialog = null;
    private TextView creditText;
    private RecyclerView productList;
    private ProductAdapter productAdapter;
    /**
     * errorCode and errorReason are written by onEvent before message 2 is posted. Case 2 then
     * reads them on the main thread.
     */
    private int errorCode = 0;
    private String errorReason = "";
    /**
     * Set by onProductClick and reused by onActivityResult and startPurchase. It therefore always
     * names the product that was clicked last.
     */
    private String productId ="";

    private Handler handler;

    @Override
    protected void onDestroy() {
        // Detaching both listeners and clearing pending messages stops later billing or account
        // callbacks from reaching this destroyed activity through the handler.
        BillingManager.peekInstance().setListener((BillingManager.PurchaseListener) null);
        AccountManager.peekInstance().removeListener(this);
        if(handler != null){
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_credits);
        // A recreated instance closes itself right away, before any listener or handler is set up.
        // This explains why onDestroy checks handler for null.
        if(savedInstanceState!=null){
            finish(); //recreating activity
            return;
        }

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        creditText = (TextView)findViewById(R.id.text_my_credit);
        updateCreditText();

        productList = (RecyclerView)findViewById(R.id.product_list);
        GridLayoutManager gridLayout = new GridLayoutManager(this,2);
        productList.setLayoutManager(gridLayout);
        productAdapter = new ProductAdapter();
        productAdapter.setClickListener(this);
        productList.setAdapter(productAdapter);
        AccountManager.peekInstance().addListener((ActionListener) this);

        BillingManager.peekInstance().setListener((BillingManager.PurchaseListener) this);
        // 1: poll billing connection, 2: purchase check done, 3: purchase check failed,
        // 4: purchase result, 5: purchase processing
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what){
                    case 1:{
                            int conState = BillingManager.peekInstance().getState();
                            if(conState == 2){
                                // While the state is 2, this re-posts itself every second. It
                                // stops only when the state becomes 0 and products load, or when
                                // any other value shows an error.
                                handler.sendEmptyMessageDelayed(1,1000);
                            }else if(conState == 0){
                                productAdapter.loadProducts();
                                DialogHelper.dismissDialog(loadingDialog);
                                loadingDialog = null;
                                productList.setVisibility(View.VISIBLE);
                            }else{
                                showBillingError();
                            }
                        }
                        break;
                    case 2:
                            DialogHelper.dismissDialog(purchaseDialog);
                            purchaseDialog = null;
                            if(errorCode==0){
                                startPurchase();
                            }else{
                                if(errorReason!=null && errorReason.length()>0) {
                                    Toast.makeText(BuyCreditsActivity.this,errorReason,Toast.LENGTH_LONG).show();
                                }else{
                                    Toast.makeText(BuyCreditsActivity.this,getString(R.string.network_error),Toast.LENGTH_LONG).show();
                                }
                                // A server-side rejection is reported with action 3 and the
                                // server's code, while errorReason is shown to the user.
                                new PurchaseEvent().withAction(3).withResult(errorCode)
                                        .withMsg(errorReason).send();
                            }
                        break;
                    case 3:
                            DialogHelper.dismissDialog(purchaseDialog);
                            purchaseDialog = null;
                            Toast.makeText(BuyCreditsActivity.this,getString(R.string.network_error),Toast.LENGTH_LONG).show();
                        break;
                    case 4:
                        onPurchaseResult(msg.arg1, msg.arg2!=0);
                        break;
                    case 5:
                        showProcessingDialog();
                        break;
                }
            }
        };
        // The billing service is connected only when it is neither ready (0) nor already in
        // state 2, and polled whenever it is not ready.
        int conState = BillingManager.peekInstance().getState();
        if(conState == 0){
            productAdapter.loadProducts();
        }else{
            // The list stays hidden behind the loading dialog until the poll in case 1 sees state
            // 0.
            productList.setVisibility(View.INVISIBLE);
            if(conState!=2) {
                BillingManager.peekInstance().connect();
            }
            handler.sendEmptyMessageDelayed(1,1000);
            loadingDialog = DialogHelper.showLoadingDialog(this);
        }
        new PurchaseEvent().withAction(7).withResult(0).send();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the email registration started from promptEmailRegistration. The purchase
        // check continues only if an email now exists; otherwise nothing happens and the user must
        // click again.
        if(requestCode==1){
            String email = AccountManager.peekInstance().getEmail();
            if(email!=null && email.length()>0){
                AccountManager.peekInstance().checkGooglePurchase(productId);
                purchaseDialog = DialogHelper.showLoadingDialog(this);
            }
        }
    }

    protected void updateCreditText(){
        int balance = AccountManager.peekInstance().getBalance();
        String text = String.format(getString(R.string.my_credit_text),balance);
        creditText.setText(text);
    }


    /**
     * Closes the loading dialog before the toast. State 6 gets the billing-unavailable message,
     * and every other non-ready state gets the generic network error.
     */
    protected void showBillingError(){
        int state = BillingManager.peekInstance().getState();
        DialogHelper.dismissDialog(loadingDialog);
        loadingDialog = null;
        if(state == 6){
            Toast.makeText(BuyCreditsActivity.this,getString(R.string.error_google_billing_unavailable),Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(BuyCreditsActivity.this,getString(R.string.network_error),Toast.LENGTH_LONG).show();
        }
    }

    protected void startPurchase(){
        String msg="";
        // A non-zero return means the purchase flow did not start. -1 maps to a wrong-product
        // message, 7 to already owned, and anything else to a generic service error.
        int result = BillingManager.peekInstance().purchase(this,productId);
        if(result!=0){
            if(result==-1){
                msg = getString(R.string.error_product_wrong);
            }else if(result==7){
                msg = getString(R.string.error_item_already_owned);
            }else{
                msg = getString(R.string.error_google_service_except);
            }
        }
        if(result!=0){
            Toast.makeText(BuyCreditsActivity.this,msg,Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs on the main thread through message 4. Messages are shown only when synced is true,
     * although a success refreshes the balance either way. The processing dialog is kept open
     * until a synced result arrives.
     */
    protected void onPurchaseResult(int result,boolean synced){
        if(result == 0){
            updateCreditText();
            if(synced)DialogUtils.showOkDialog(this,getString(R.string.purchase_success));
        }else if(result == 7){
            if(synced)DialogUtils.showOkDialog(this,getString(R.string.error_item_already_owned));
        }else if(result == -1001){
            if(synced)DialogUtils.showOkDialog(this,getString(R.string.error_purchase_add_credits_failed));
        }else{
            if(synced) {
                // Codes other than 0, 7 and -1001 are inserted into the purchase_failed format
                // string.
                Toast.makeText(BuyCreditsActivity.this, String.format(getString(R.string.purchase_failed), result), Toast.LENGTH_LONG).show();
            }
        }
        if(synced && processingDialog !=null){
            DialogHelper.dismissDialog(processingDialog);
            processingDialog = null;
        }
    }
    protected void showProcessingDialog(){
        // The null check makes repeated onReady calls share one dialog instead of stacking
        // several.
        if(processingDialog==null){
            processingDialog = DialogHelper.showLoadingDialog(BuyCreditsActivity.this);
        }
    }

    @Override
    public void onProductClick(int pos,Product product) {
        productId = product.productId;
        String email = AccountManager.peekInstance().getEmail();
        // An account email is required before buying. Without one, the user is sent to
        // registration and the flow resumes in onActivityResult.
        if(email==null || email.length()==0){
            promptEmailRegistration();
        }else{
            AccountManager.peekInstance().checkGooglePurchase(productId);
            purchaseDialog = DialogHelper.showLoadingDialog(this);
        }

    }

    protected void promptEmailRegistration(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(getString(R.string.buy_credits_need_email));
        alertDialog.setPositiveButton(getString(R.string.yes_register_by_email), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.putExtra("type",2);
                intent.putExtra("link",false);
                intent.setClass(BuyCreditsActivity.this,LoginActivity.class);
                startActivityForResult(intent,1);
            }
        });
        alertDialog.create().show();
    }

    @Override
    public void onEvent(int cmd, int result, Bundle data) {

        // Only command 20, the purchase check, is handled here, which matches accepts. result 0
        // means the server answered, and its code and reason then decide in case 2 whether to buy.
        // Any other result is treated as a network failure.
        if(cmd==20){
            if(result==0) {
                errorCode = data.getInt("code");
                errorReason = data.getString("reason");
                handler.sendEmptyMessage(2);
            }else{
                handler.sendEmptyMessage(3);
                new PurchaseEvent().withAction(3).withResult(result).send();
            }
        }
    }

    @Override
    public void onResult(int result, boolean synced) {
        // result and the synced flag are carried in arg1 and arg2 (1 or 0), so the handler can
        // rebuild the call on the main thread.
        Message msg = Message.obtain(handler,4);
        msg.arg1 = result;
        msg.arg2 = synced?1:0;
        handler.sendMessage(msg);
    }

    @Override
    public void onReady() {
        handler.sendEmptyMessage(5);
    }

    @Override
    public boolean accepts(int cmd, int result){
        // Filters AccountManager events, so onEvent is only expected to receive command 20.
        return cmd == 20;
    }
}
