package me.freecall.callindia.core.net;

import a.aa;
import a.e;
import a.f;

import android.os.Bundle;

import java.io.IOException;

/**
 * Callback für einen HTTP-Call mit fester Bundle-Information
 */
public class BundleCallback implements f {
  protected ResponseCallback callback;
  protected Bundle extras;

  public BundleCallback(Bundle extras, ResponseCallback callback) {
    this.extras = extras;
    this.callback = callback;
  }


  @Override
  public void a(e call, IOException e) {
    // Aktion fehlgeschlagen
    if (this.callback != null) this.callback.onFailure(this.extras, e);
  }

  @Override
  public void a(e call, aa response) {
    // Aktion erfolgreich
    if (this.extras != null && this.callback != null) this.callback.onSuccess(this.extras, response);
  }
}
