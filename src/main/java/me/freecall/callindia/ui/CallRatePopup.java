/*
 * Shows a bottom popup with the destination's country, flag and local time, the user's credit, the
 * call price and how many minutes that credit buys, plus a call button. The price is read from
 * AccountManager's cache. On a miss the popup shows a loading state, registers as a listener and
 * calls ratePhone, and onEvent answers request 15 by posting message 1 (show the rate) or 2
 * (failed) to a handler. show must run first, because it stores the activity and builds the view.
 * Any dismissal releases the listener and restores the window alpha, and close, call and failure
 * are reported through RateListener.
 */
package me.freecall.callindia.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import me.freecall.callgermany.R;
import me.freecall.callindia.core.AccountManager;
import me.freecall.callindia.core.ActionListener;
import me.freecall.callindia.core.CountryList;

public class CallRatePopup implements View.OnClickListener, ActionListener {
    protected Activity activity;
    protected PopupWindow popupWindow;
    protected View timeContainer;
    protected Context context;
    protected Animation rotateAnimation;
    protected ImageView loadingIcon;
    protected TextView currentTimeText;
    protected Handler handler;
    protected TextView currentDateText;
    protected TextView creditText;
    protected String countryName;
    protected String phoneNumber;
    protected String countryCode;
    /**
     * release sets this to null, so no RateListener callbacks arrive after the popup is dismissed.
     */
    protected RateListener listener;
    protected Button callButton;
    protected TextView remainTimeText;
    /**
     * Price entry for countryCode + phoneNumber. It is null while the lookup is pending, and
     * during that time the call button is disabled.
     */
    protected AccountManager.PhonePrice rate;

    public CallRatePopup(String countryName, String phoneNumber) {
        this.countryName = countryName;
        this.phoneNumber = phoneNumber;
    }

    public void setListener(RateListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        this.activity = activity;
        View contentView = createContentView(this.activity);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0xffffffff));
        popupWindow.setAnimationStyle(R.style.popwindow_anim_style);
        popupWindow.showAtLocation(this.activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        // Every dismissal, whether through dismiss() or by the window itself, releases the
        // listeners and returns the activity window to full opacity.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                release();
                setWindowAlpha(1f);
            }
        });
        // Dims the activity behind the popup to 40% until the popup is dismissed.
        setWindowAlpha(0.4f);

    }

    /**
     * Valid only after show, which creates popupWindow.
     */
    public void dismiss() {
        popupWindow.dismiss();
    }

    protected void setWindowAlpha(float alpha) {
        Window mWindow = this.activity.getWindow();
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.alpha = alpha;
        mWindow.setAttributes(lp);
    }

    protected View createContentView(Context context) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.popwindow_call_rate, null);
        // countryName must name an entry in CountryList, because its code and flag are read
        // without a null check.
        CountryList.Country country = CountryList.getInstance().getCountry(countryName);
        countryCode = country.code;
        ((TextView) view.findViewById(R.id.country_name)).setText(countryName);
        ((ImageView) view.findViewById(R.id.country_flag)).setImageBitmap(country.getFlag());
        view.findViewById(R.id.close_icon).setOnClickListener(this);
        timeContainer = view.findViewById(R.id.time_container);
        currentTimeText = view.findViewById(R.id.current_time);
        currentDateText = view.findViewById(R.id.current_data);
        ((TextView) view.findViewById(R.id.call_number)).setText("+" + countryCode + " " + phoneNumber);
        ((TextView) view.findViewById(R.id.time_country_name)).setText(countryName);
        ((ImageView) view.findViewById(R.id.time_country_flag)).setImageBitmap(country.getFlag());
        loadingIcon = view.findViewById(R.id.loading_call_rate);
        creditText = view.findViewById(R.id.call_my_credit);
        // The balance is read once here for the credit label; updateRate reads it again for the
        // minute count.
        creditText.setText(String.format(this.context.getString(R.string.callrate_my_credit), AccountManager.peekInstance().getBalance()));
        remainTimeText = view.findViewById(R.id.call_time_remain);
        // INVISIBLE rather than GONE, so the label keeps its space until updateRate fills it.
        remainTimeText.setVisibility(View.INVISIBLE);
        callButton= view.findViewById(R.id.call_phone);
        callButton.setOnClickListener(this);

        // 1: rate is available, 2: rate lookup failed
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        updateRate();
                        break;
                    case 2:
                        if (listener != null) {
                            listener.onRateFailed();
                        }
                        break;
                }
            }
        };

        // The cache key joins code and number with no separator; for example, code 91 and number
        // 12345 give 9112345, and onEvent reads the same key.
        rate = AccountManager.peekInstance().getPriceInfo(countryCode + phoneNumber);
        if (rate == null) {
            showLoading(context, view);
            // The listener is added before the request so a fast reply still reaches
            // onEvent.
            AccountManager.peekInstance().addListener(this);
            AccountManager.peekInstance().ratePhone(countryCode + phoneNumber);
        } else {
            // With a cached price the views are filled at once, with no listener and no request.
            updateRate();
        }
        return view;
    }

    /**
     * Hides the time block and disables the call button while the price is pending, so
     * onCallButtonClicked cannot run while rate is null.
     */
    protected void showLoading(Context context, View view) {
        timeContainer.setVisibility(View.GONE);
        callButton.setText(R.string.loading);
        callButton.setEnabled(false);
        startLoadingAnimation(context, view);
    }


    /**
     * Requires rate to be non-null; it runs on a cache hit or when message 1 arrives.
     */
    protected void updateRate() {
        timeContainer.setVisibility(View.VISIBLE);
        // A missing or empty time zone id shows the unknown-time string and a blank date.
        if (rate.timeZone != null && rate.timeZone.length() > 0) {
            TimeZone tz = TimeZone.getTimeZone(rate.timeZone);
            String time = formatTime(tz);
            String date = formatDate(tz);
            currentTimeText.setText(time);
            currentDateText.setText(date);
        } else {
            currentTimeText.setText(context.getString(R.string.unknown_time));
            currentDateText.setText("");
        }

        // Integer division rounds down; for example, a balance of 250 at price 100 gives 2
        // minutes.
        final int minutes = AccountManager.peekInstance().getBalance() / rate.price;
        String remainText = String.format(context.getString(R.string.callrate_remain_time), minutes);
        remainTimeText.setText(remainText);
        remainTimeText.setVisibility(View.VISIBLE);
        String callText = String.format(context.getString(R.string.callrate_call_btn_text), rate.price);
        callButton.setEnabled(true);
        callButton.setText(callText);

        // Each time the rate is shown, its price is handed to AccountManager through setRate.
        AccountManager.peekInstance().setRate(rate.price);
        loadingIcon.setVisibility(View.GONE);
        stopLoadingAnimation();
    }


    protected void startLoadingAnimation(Context context, View v) {
        rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_rotate);
        // The rotation is attached to the icon here, and stopLoadingAnimation clears it.
        loadingIcon.setAnimation(rotateAnimation);
    }

    protected void stopLoadingAnimation() {
        loadingIcon.clearAnimation();
    }

    protected String formatTime(TimeZone timeZone) {
        // 24-hour clock in the destination's time zone, for example 21:05.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        sdf.setTimeZone(timeZone);
        return sdf.format(new Date());
    }

    protected String formatDate(TimeZone timeZone) {
        // Full weekday name followed by year-month-day, in the destination's time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE yyyy-MM-dd");
        sdf.setTimeZone(timeZone);
        return sdf.format(new Date());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.close_icon) {
            if (listener != null) {
                listener.onCloseRequested();
            }
        } else if (id == R.id.call_phone) {
            onCallButtonClicked();
        }
    }

    protected void onCallButtonClicked() {
        // Zero minutes means the balance is below one price; for example, a balance of 80 at price
        // 100 shows a toast asking for points, and no call is requested.
        final int minutes = AccountManager.peekInstance().getBalance() / rate.price;
        if (minutes == 0) {
            String text = String.format(context.getString(R.string.get_points_message), rate.price);
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            return;
        }
        if (listener != null) {
            listener.onCallRequested(countryName, phoneNumber);
        }
    }

    public interface RateListener {
        void onCallRequested(String countryName, String phoneNumber);

        void onCloseRequested();

        void onRateFailed();
    }

    /**
     * Runs from the dismiss listener. Afterwards no RateListener callbacks fire, and
     * AccountManager stops calling onEvent.
     */
    public void release() {
        listener = null;
        AccountManager.peekInstance().removeListener(this);
    }

    @Override
    public void onEvent(int requestCode, int resultCode, Bundle params) {
        // Request 15 is the price lookup. Even with result 0 it counts as a failure when the cache
        // still has no entry for the key.
        if (requestCode == 15) {
            if (resultCode == 0) {
                rate = AccountManager.peekInstance().getPriceInfo(countryCode + phoneNumber);
                if (rate != null) {
                    // Posting to the handler moves the view updates onto the thread that created
                    // the handler.
                    handler.sendEmptyMessage(1);
                } else {
                    handler.sendEmptyMessage(2);
                }
            } else {
                handler.sendEmptyMessage(2);
            }
        }
    }

    @Override
    public boolean accepts(int requestCode, int callerTag) {
        // Only request code 15 is delivered here, whatever its caller tag.
        return requestCode == 15;
    }
}
