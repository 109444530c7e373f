/*
 * Callback that AdMobProvider implements to learn when its native ad screen closes.
 */
package me.freecall.callindia.ads;

public interface CloseListener {

    public void onClosed(Object ref);

}
