/*
 * Dialog asking the user to rate the app with a yes and a no button; yes passes this package name
 * to AppLauncher.openInMarket. Either answer sends a PageOpenEvent for page TipGpFiveStar, with
 * status 1 for yes or -1 for no, and then closes the dialog.
 */
package me.freecall.callindia.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import me.freecall.callgermany.R;
import me.freecall.callindia.analytics.PageOpenEvent;
import me.freecall.callindia.util.AppLauncher;
import me.freecall.callindia.util.ScreenInfo;

public class RateDialog extends Dialog implements View.OnClickListener {
    public RateDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    protected void setupViews() {
        setContentView(R.layout.dlg_google_play_five_star);
        findViewById(R.id.five_star_btn_yes).setOnClickListener(this);
        findViewById(R.id.five_star_btn_no).setOnClickListener(this);
        ((TextView) findViewById(R.id.five_star_text)).setText(getContext().getResources().getString(R.string.five_star_text));
        setWindowPosition();
    }

    /**
     * Places the dialog at the top, centred horizontally, then moves it down by a quarter of the
     * screen height, for example 480 px on a screen 1920 px tall.
     */
    protected void setWindowPosition() {
        Window window = getWindow();
        window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.y = ScreenInfo.getScreenSize(getContext()).y / 4;
        window.setAttributes(layoutParams);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.five_star_btn_no) {
            new PageOpenEvent().withPage("TipGpFiveStar").withStatus(-1).send();
            dismiss();
        } else if (id == R.id.five_star_btn_yes) {
            // The store page opens before the event is sent and the dialog is dismissed.
            openStorePage();
            new PageOpenEvent().withPage("TipGpFiveStar").withStatus(1).send();
            dismiss();
        }
    }

    protected void openStorePage() {
        AppLauncher.openInMarket(getContext(), getContext().getPackageName());
    }
}
