package me.freecall.callindia.core.net;

import okhttp3.Response;

import android.os.Bundle;

import java.io.IOException;

/**
 * Empfängt das Ergebnis eines HTTP-Calls zusammen mit seiner Bundle-Information
 */
public interface ResponseCallback {
  /**
   * Bei erfolgreichem HttpCall
   */
  public void onSuccess(Bundle info, Response response);

  /**
   * Bei HttpCall fehler
   */
  public void onFailure(Bundle info, IOException ex);
}
