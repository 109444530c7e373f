/*
 * Shows simple one-button alert dialogs whose button only closes the dialog, because no click
 * listener is attached.
 */
package me.freecall.callindia.ui;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import me.freecall.callgermany.R;

public class DialogUtils {

	public static void showDialog(Context context, String text, String ok) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(text);
		builder.setPositiveButton(ok, null);

		builder.create().show();
	}

	public static void showOkDialog(Context ctx, String text) {

		// The button text comes from the app's acknowledgement string resource.
		showDialog(ctx, text, ctx.getString(R.string.ok_i_know));
	}
}
