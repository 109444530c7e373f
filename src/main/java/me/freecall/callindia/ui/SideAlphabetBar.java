/*
 * Custom view that draws a list of labels top to bottom in equal-height cells and maps touches to
 * those cells. A press or slide turns the finger's y position into a cell index and calls the
 * listener only when that index changes, so sliding within one letter reports it once; lifting or
 * cancelling resets, so the next press reports again.
 */
package me.freecall.callindia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical strip of letters; touching or sliding over a letter reports it.
 */
public class SideAlphabetBar extends View {
    protected List<String> alphabetList = new ArrayList<>();
    protected OnAlphabetClickListener listener;
    protected Paint paint;
    /**
     * -1 means no letter is under the finger.
     */
    protected int touchedIndex = -1;

    public SideAlphabetBar(Context context) {
        this(context, null);
    }

    public SideAlphabetBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        // 12sp converted to pixels for the current display.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    public void setAlphabetList(List<String> list) {
        // The list must not be null, since drawing and touch handling call size on it.
        alphabetList = list;
        invalidate();
    }

    public void setOnAlphabetClickListener(OnAlphabetClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = alphabetList.size();
        if (count == 0) {
            return;
        }
        float cell = (float) getHeight() / count;
        // Centres the text vertically in a cell; ascent is negative, so a 40px cell with ascent
        // -11 and descent 3 gives a baseline of (40 + 11 - 3) / 2 = 24.
        float baseline = (cell - paint.ascent() - paint.descent()) / 2;
        for (int i = 0; i < count; i++) {
            canvas.drawText(alphabetList.get(i), getWidth() / 2f, i * cell + baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = alphabetList.size();
        if (count == 0 || getHeight() == 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Height 260 with 26 letters and y 135 gives 135 * 26 / 260 = 13.5, truncated to
                // 13; the clamp keeps a finger dragged above or below the view on the first or
                // last letter.
                int index = (int) (event.getY() * count / getHeight());
                index = Math.max(0, Math.min(count - 1, index));
                // A letter is reported once until the finger moves to another one.
                if (index != touchedIndex) {
                    touchedIndex = index;
                    if (listener != null) {
                        listener.onAlphabetClick(index, alphabetList.get(index));
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchedIndex = -1;
                return true;
        }
        // Other actions are still consumed so the gesture stays with this view.
        return true;
    }

    public interface OnAlphabetClickListener {
        void onAlphabetClick(int index, String alphabet);
    }
}
