/*
 * Sends itself a message every 20 ms after start and passes the listener the milliseconds elapsed
 * since start. stop only clears the flag, so the next pending tick is dropped without
 * rescheduling, which ends the loop.
 */
package me.freecall.callindia.ui;

import android.os.Handler;
import android.os.Message;

public class TickHandler extends Handler {
    protected TickListener tickListener;
    protected boolean running = false;
    protected long startTime;

    interface TickListener {
        void onTick(int timeDiff);
    }

    public void setTickListener(TickListener listener) {
        tickListener = listener;
    }

    public void start() {
        running = true;
        startTime = System.currentTimeMillis();
        // Clears any queued tick so that calling start twice does not run two loops at once.
        removeMessages(1);
        scheduleTick(10 * 2);
    }

    public void stop() {
        running = false;
    }

    protected void scheduleTick(int delay) {
        Message m = Message.obtain();
        m.what = 1;
        sendMessageDelayed(m, delay);
    }

    @Override
    public void handleMessage(Message msg) {
        if (!running) {
            return;
        }

        if (msg.what == 1) {
            long now = System.currentTimeMillis();
            int diff = (int) (now - startTime);
            if (tickListener != null) {
                tickListener.onTick(diff);
            }
            scheduleTick(10 * 2);
        }
    }
}
