/*
 * Maps numeric error codes to localized message strings. getNetworkErrorText handles the shared
 * codes -1 and -2 and returns an empty string for any other code. getInviterErrorText tries those
 * first, then the inviter-specific codes, and uses a default message for anything else.
 */
package me.freecall.callindia.core;

import android.content.Context;
import android.text.TextUtils;

import me.freecall.callgermany.R;

/**
 * Liefert bei Fehlercodes die richtigen Erklärungen
 */
public class ErrorMessages {
  public static String getNetworkErrorText(int errCode, Context ctx) {
    String errBody = "";
    if (errCode == -1) {
      errBody = ctx.getString(R.string.http_error_network);
    }
    else if (errCode == -2) {
      errBody = ctx.getString(R.string.http_error_jsondata_invalid);
    }
    return errBody;
  }

  public static String getInviterErrorText(int errCode, Context ctx) {
    String errBody = getNetworkErrorText(errCode, ctx);
    if (TextUtils.isEmpty(errBody)) {
      // For example, 15 gives the conflict text, 13 gives the repeat-set text, and 99 gives the
      // default text.
      if (errCode == 13 || errCode == 17) {
        errBody = ctx.getString(R.string.set_inviter_error_repeat_set);
      }
      else if (errCode == 1) {
        errBody = ctx.getString(R.string.set_inviter_error_uid_incorrect);
      }
      else if (errCode == 14 || errCode == 15 || errCode == 16) {
        errBody = ctx.getString(R.string.set_inviter_error_inviter_conflict);
      }
      else {
        errBody = ctx.getString(R.string.set_inviter_error_default);
      }
    }
    return errBody;
  }
}
