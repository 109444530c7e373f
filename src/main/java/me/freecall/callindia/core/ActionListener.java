package me.freecall.callindia.core;

import android.os.Bundle;

/**
 * Interface für Klassen, die Ereignissen anderer Klassen lauschen
 */
public interface ActionListener {
  public boolean accepts(int event, int callerTag);
  public void onEvent(int event, int errorCode, Bundle data);
}
