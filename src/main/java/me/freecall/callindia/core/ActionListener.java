package me.freecall.callindia.core;

import android.os.Bundle;

/**
 * Interface für Klassen, die Ereignissen anderer Klassen lauschen
 */
public interface ActionListener {
  public boolean accepts(int channelId, int eventId);
  public void onEvent(int channelId, int eventId, Bundle data);
}
