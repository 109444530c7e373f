/*
 * Shows a seven-day check-in strip built from the stored check count and last check date, and asks
 * AccountManager to sign credit when the button is tapped while an ad of the account's slot type
 * is ready. The reply comes back through onEvent, which hands it to the handler. Message 1 redraws
 * the strip and opens a CreditDialog with the credited amount, and message 2 shows a failure
 * toast. Closing that dialog triggers onDismissed, which shows the slot ad. The activity registers
 * as a listener only when a check-in is sent, and unregisters in onDestroy.
 */
package me.freecall.callindia.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Calendar;

import me.freecall.callgermany.R;
import me.freecall.callindia.ads.AdManager;
import me.freecall.callindia.core.AccountManager;
import me.freecall.callindia.core.ActionListener;
import me.freecall.callindia.core.CallSettings;

/**
 * 每日签到Activity
 */
public class DailyCheckinActivity extends AppCompatActivity implements
        View.OnClickListener, ActionListener, CreditDialog.CreditDialogListener {
    /**
     * The four id arrays are read with the same index, so position i in each holds the views of
     * day i+1; all must keep seven entries in the same order.
     */
    protected static int[] dayContainerIds = {
            R.id.day_container_1, R.id.day_container_2,
            R.id.day_container_3, R.id.day_container_4,
            R.id.day_container_5, R.id.day_container_6,
            R.id.day_container_7
    };
    protected static int[] dayTextIds = {
            R.id.day_text_1, R.id.day_text_2, R.id.day_text_3, R.id.day_text_4, R.id.day_text_5, R.id.day_text_6, R.id.day_text_7
    };
    protected static int[] dayIconIds = {
            R.id.day_icon_1, R.id.day_icon_2, R.id.day_icon_3, R.id.day_icon_4, R.id.day_icon_5, R.id.day_icon_6, R.id.day_icon_7
    };
    protected static int[] dayPointIds = {
            R.id.day_point_1, R.id.day_point_2, R.id.day_point_3, R.id.day_point_4, R.id.day_point_5, R.id.day_point_6, R.id.day_point_7
    };

    /**
     * Cleared while a check-in request is in flight so further taps send nothing. The handler sets
     * it back whatever the outcome, after the views are refreshed.
     */
    protected boolean canCheckin = true;
    protected Button checkinButton;
    protected Handler handler;
    protected CreditDialog rewardDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_checkin);

        // An activity recreated from saved state closes straight away, and the return skips the
        // toolbar, button, handler and strip setup below.
        if(savedInstanceState != null) {
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.toolbar_back);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        checkinButton = findViewById(R.id.daily_checkin_btn);
        checkinButton.setOnClickListener(this);

        // Created on the main thread in onCreate, so handleMessage runs there even when onEvent is
        // called from another thread, and it may touch views.
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch(message.what) {
                    case 1:
                        showReward(message.arg1);
                        break;
                    case 2:
                        showCheckinFailed();
                        break;
                }
                canCheckin = true;
            }
        };

        refreshCheckinViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removal runs even when no check-in was sent and the listener was never added.
        AccountManager.peekInstance().removeListener(this);
    }

    // 显示奖励
    protected void showReward(int rewards) {
        // The strip is redrawn from CallSettings before the dialog opens.
        refreshCheckinViews();

        // The dialog reports its closing to onDismissed, which clears this field and shows the
        // slot ad.
        rewardDialog = new CreditDialog(this);
        rewardDialog.setListener(this);
        rewardDialog.setCredits(rewards);
        rewardDialog.show();

    }

    // 显示失败
    protected void showCheckinFailed() {
        Resources res = getResources();
        Toast.makeText(this, res.getString(R.string.checkin_failed), Toast.LENGTH_LONG).show();
    }

    // 刷新签到视图
    protected void refreshCheckinViews() {
        CallSettings settings = CallSettings.current();
        int days = settings.getCheckCount();
        // The strip has seven cells, so any count above seven is drawn as a full week.
        days = days > 7 ? 7 : days;

        int delayDays = getDaysSinceLastCheckin();
        // A gap of two or more whole days breaks the streak, and the strip starts again from the
        // first cell.
        if(delayDays > 1) {
            days = 0;
        }

        // A full week that was last checked yesterday also starts over, so today becomes the first
        // cell of a new cycle.
        if(days == 7 && delayDays == 1) {
            days = 0;
        }
        Resources res = getResources();
        int myDayBgColor = res.getColor(R.color.day_container_bg_blue);
        int grayColor = res.getColor(R.color.text_gray_gray);
        int whiteColor = res.getColor(R.color.white_color);

        // Example: count 3 checked yesterday gives lastCheckinDay 2 and todayDay 3, so cells 0 to
        // 2 are done and cell 3 waits. Count 3 checked today gives lastCheckinDay 1 and todayDay
        // 2, and cell 2 shows as already taken. A broken streak gives -1 and 0.
        int lastCheckinDay = days - (delayDays == 0 ? 1 : 0) - 1;
        int todayDay;

        if(delayDays == 0) {
            todayDay = days - 1;
        } else if(delayDays == 1) {
            todayDay = days;
        } else {
            // 超过一天
            todayDay = 0;
        }

        // Cells up to lastCheckinDay get a white background, gray text and the yellow done icon.
        // The todayDay cell gets the blue background and white text. Every other cell gets white,
        // gray and the yellow not-taken icon.
        for(int i=0; i<dayContainerIds.length; i++) {
            // container
            View containerView = findViewById(dayContainerIds[i]);
            if(i <= lastCheckinDay) {
                containerView.setBackgroundColor(whiteColor);
            } else {
                if(i == todayDay) {
                    containerView.setBackgroundColor(myDayBgColor);
                } else {
                    containerView.setBackgroundColor(whiteColor);
                }
            }
            // text
            TextView textView = findViewById(dayTextIds[i]);
            if(i <= lastCheckinDay) {
                textView.setTextColor(grayColor);
            } else {
                if(i == todayDay) {
                    textView.setTextColor(whiteColor);
                } else {
                    textView.setTextColor(grayColor);
                }
            }
            // point text
            TextView pointTextView = findViewById(dayPointIds[i]);
            if(i <= lastCheckinDay) {
                pointTextView.setTextColor(grayColor);
            } else {
                if(i == todayDay) {
                    pointTextView.setTextColor(whiteColor);
                } else {
                    pointTextView.setTextColor(grayColor);
                }
            }
            // icon
            ImageView icon = findViewById(dayIconIds[i]);
            if(i <= lastCheckinDay) {
                icon.setImageResource(R.drawable.checkin_ok_yellow);
            } else {
                if(i == todayDay) {
                    // The highlighted cell shows the white done icon only when the check-in was
                    // made today; otherwise it shows the white not-taken icon.
                    icon.setImageResource(delayDays == 0 ? R.drawable.checkin_ok_white : R.drawable.checkin_not_get_white);
                } else {
                    icon.setImageResource(R.drawable.checkin_not_get_yellow);
                }
            }
        }

        // This only disables the button. No line here enables it again.
        if(delayDays == 0) {
            checkinButton.setEnabled(false);
        }
    }

    // 获取距上次签到的天数
    protected int getDaysSinceLastCheckin() {
        // Counts whole 24-hour spans since the stored check date, not calendar days. For example,
        // 30 hours ago gives 1, and 23 hours ago gives 0. A missing date or a date in the future
        // returns 999, which the caller treats as a broken streak.
        CallSettings settings = CallSettings.current();
        Calendar checkDate = settings.getCheckDate();
        if(checkDate == null) {
            return 999;
        }

        Calendar current = Calendar.getInstance();
        long delta = current.getTimeInMillis() - checkDate.getTimeInMillis();
        if(delta < 0) {
            return 999;
        }

        return (int)(delta / (24*60*60*1000L));
    }

    // onClick
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.daily_checkin_btn:
                // Taps made while a request is pending are ignored.
                if(!canCheckin) {
                    return;
                }
                AccountManager accountManager = AccountManager.peekInstance();
                AdManager adManager = AdManager.peekInstance();
                int adType = accountManager.getSlotAdType();
                // With no ad ready, nothing is sent. The ad is asked to load and the user is told
                // to try again.
                if(!adManager.isAvailable(adType)) {
                    // 广告没有准备好
                    adManager.loadAds(accountManager.getSlotAdType());
                    Resources res = getResources();
                    Toast.makeText(this, res.getString(R.string.checkin_error_no_ad), Toast.LENGTH_LONG).show();
                } else {
                    // The listener is added only here, so the activity hears replies only after it
                    // has sent a request.
                    canCheckin = false;
                    accountManager.addListener(this);
                    accountManager.signCredit();
                }
                break;
        }
    }

    @Override
    public void onEvent(int method, int code, Bundle bundle) {
        // Method 8 is the check-in reply. On success the credited amount is read from
        // "sign_credit". The handler restores canCheckin on both paths.
        if(method == 8) {
            // Any code other than 0 counts as a failure and sends message 2.
            if(code == 0) {
                Message msg = Message.obtain();
                msg.what = 1;
                msg.arg1 = bundle.getInt("sign_credit");

                handler.sendMessage(msg);
            } else {
                handler.sendEmptyMessage(2);
            }
        }
    }

    @Override
    public boolean accepts(int method, int callerTag) {
        // Accepts events for every method as long as the caller tag is 0.
        return callerTag == 0;
    }

    @Override
    public void onDismissed() {
        // Clears the reference to the closed dialog, then shows the slot ad with mode 2 and no
        // callback.
        rewardDialog = null;
        AdManager adManager = AdManager.peekInstance();
        int adType = AccountManager.peekInstance().getSlotAdType();
        adManager.show(adType, 2, null);
    }
}
