package me.freecall.callindia.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;

import me.freecall.callgermany.R;

public class DialogHelper {

    /**
     * Show loading dialog.
     * 
     * @return dialog need to call method {@link DialogHelper#dismissDialog} when will be close it.
     */
    public static Dialog showLoadingDialog(Context context) {

        return showDialog(context, R.layout.dlg_loading);
    }

    /**
     * Show custom dialog.
     * 
     * @param layoutResId layout resource id used as the dialog content
     */
    public static Dialog showDialog(Context context, int layoutResId) {

        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable());
        dialog.setCancelable(false);
        // Disable Search key and Back key
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                switch (keyCode) {
                    case KeyEvent.KEYCODE_SEARCH:
                    case KeyEvent.KEYCODE_BACK:
                        return true;
                }
                return false;
            }
        });
        dialog.show();
        dialog.setContentView(layoutResId);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Dismiss dialog.
     */
    public static void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }
    
}
