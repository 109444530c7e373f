/*
 * Adapts an OkHttp Callback to a ResponseCallback and passes the Bundle given at construction
 * along with each result. Failures are forwarded whenever a callback is set. Responses are
 * forwarded only when extras is also non-null.
 */
package me.freecall.callindia.core.net;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import android.os.Bundle;

import java.io.IOException;

/**
 * Callback für einen HTTP-Call mit fester Bundle-Information
 */
public class BundleCallback implements Callback {
  protected ResponseCallback callback;
  protected Bundle extras;

  public BundleCallback(Bundle extras, ResponseCallback callback) {
    this.extras = extras;
    this.callback = callback;
  }


  @Override
  public void onFailure(Call call, IOException e) {
    // Aktion fehlgeschlagen
    if (this.callback != null) this.callback.onFailure(this.extras, e);
  }

  @Override
  public void onResponse(Call call, Response response) {
    // Aktion erfolgreich
    if (this.extras != null && this.callback != null) this.callback.onSuccess(this.extras, response);
  }
}
