/*
 * Shows a dialog that announces a number of credits, placed near the top of the screen, and tells
 * an optional listener when it stops. Call setCredits before the dialog is first shown, because
 * onCreate builds the message text from that field only once. The back key and the confirm button
 * both dismiss the dialog, and onStop then calls onDismissed.
 */
package me.freecall.callindia.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import me.freecall.callgermany.R;
import me.freecall.callindia.util.ScreenInfo;

public class CreditDialog extends Dialog implements View.OnClickListener {
    public interface CreditDialogListener {
        public void onDismissed();
    }

    protected CreditDialogListener listener;

    /**
     * Read only in setupViews, so changing it after the dialog is created does not change the text
     * already shown.
     */
    protected int credits;

    @Override
    protected void onStop() {
        super.onStop();

        // The listener is optional; when none is set, the dialog closes without a callback.
        if (listener != null) {
            listener.onDismissed();
        }
    }

    public CreditDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    public void setListener(CreditDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    protected void setupViews() {
        this.setContentView(R.layout.dlg_add_credit);

        TextView text = this.findViewById(R.id.text_congratulation_desc);
        // The credit count is put into the localized format string, so the string resource must
        // hold a placeholder that accepts an int.
        String desc = String.format(getContext().getString(R.string.congratulation_desc), credits);
        text.setText(desc);

        this.findViewById(R.id.text_congratulation_btn).setOnClickListener(this);

        positionWindow();
    }

    protected void positionWindow() {
        Window window = getWindow();
        window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        Point size = ScreenInfo.getScreenSize(getContext());

        WindowManager.LayoutParams params = window.getAttributes();
        // Because the gravity is TOP, y is a downward offset from the top edge. For example, a
        // screen 1920 pixels tall puts the dialog 384 pixels below the top.
        params.y = size.y / 5;

        window.setAttributes(params);
    }

    /**
     * Returns this so calls can be chained, e.g. new CreditDialog(ctx).setCredits(n).show().
     */
    public CreditDialog setCredits(int credits) {
        this.credits = credits;
        return this;
    }

    @Override
    public void onBackPressed() {
        this.dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.text_congratulation_btn) {
            this.dismiss();
        }
    }
}
