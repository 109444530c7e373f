package me.freecall.callindia.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Slot-machine style digit spinner. Each column holds four stacked slots spaced one digitHeight
 * apart, three of them visible. Slots move down the view and are recycled at the top.
 */
public class ScrollNumberView extends View implements TickHandler.TickListener {

    /**
     * Holds state for scrolling digits in a particular column.
     */
    class DigitColumn {
        // column x center position
        public float x = 0.0f;

        // y offsets for displaying the current value
        public float[] yOffsets = {0, 0, 0, 0};

        // text size for the current value
        public int[] textSizes = {0, 0, 0, 0};

        // alpha value for the current value
        public int[] alphas = {255, 255, 255, 255};

        // the digits current being displayed
        public int[] digits = {8, 9, 0, 1};

        // total animation duration
        public int targetTime = 0;

        // whether the animation has finished
        public boolean stopped = false;

        // distance this column should travel before stopping
        public float targetDistance = 0.0f;

        // distance this column has already traveled
        public float traveled = 0.0f;

        // next digit to scroll into view
        public int currentDigit = 7;


    }

    /**
     * Basically a 2-tuple.
     */
    class TextMetrics {
        public float width = 0.0f;
        public float height = 0.0f;
    }

    /**
     * Client apps can implement this to receive updates on when animations start and end.
     */
    public interface AnimationObserver {
        public void onAnimationStart();

        public void onAnimationEnd();
    }

    // used for updating the view
    protected TickHandler scroller;

    // for drawing text
    protected Paint paint;

    // text color to use for drawing
    protected int textColor;

    // columns for scrolling digits
    protected DigitColumn[] columns;

    // number of columns to use for scrolling numbers
    protected int columnCount;

    // view dimensions
    protected int viewHeight, viewWidth;

    // this indicates view is measured and initialized
    protected boolean initialized = false;

    // view height divided by the number of visible numbers (3)
    protected float digitHeight = 0;

    // midpoint ratio (currently unused)
    protected float midpoint = 0.5f;

    // distance from the left and right of the spinner views
    protected int edgeMargin;

    // font sizes for the centered, neighbouring and outermost digits
    protected int maxTextSize, midTextSize, minTextSize;

    // maximum scale (currently unused)
    protected float maxScale = 1.0f;

    // spinning state
    protected boolean running = false;

    // observer to notify once animation finished
    protected AnimationObserver observer = null;

    protected Context context;

    public ScrollNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        // Attributes are read by index in styleable order: 0 column count, 1 edge margin, 2 to 4
        // the max, mid and min text sizes. Defaults are in pixels.
        TypedArray a = context.obtainStyledAttributes(attrs, me.freecall.callgermany.R.styleable.ScrollNumberView);

        edgeMargin = a.getDimensionPixelSize(1, 120);
        maxTextSize = a.getDimensionPixelSize(2, 160);
        midTextSize = a.getDimensionPixelSize(3, 80);
        minTextSize = a.getDimensionPixelSize(4, 40);
        columnCount = a.getInteger(0, 3);
        a.recycle();

        init();
    }

    /**
     * Sets an observer to receive animation state notifications.
     */
    public void setAnimationObserver(AnimationObserver observer) {
        this.observer = observer;
    }

    /**
     * Resets animation state to initial values.
     */
    public void reset() {
        resetColumns();
    }

    /**
     * Stops the ticker and drops the observer; the host calls this when it is destroyed.
     */
    public void release() {
        scroller.stop();
        scroller.removeCallbacksAndMessages(null);
        running = false;
        observer = null;
    }

    // private helpers

    protected void init() {
        // columnCount is fixed here. Every later loop assumes this array has that exact length.
        columns = new DigitColumn[columnCount];

        for (int i = 0; i < columnCount; i++) {
            columns[i] = new DigitColumn();
        }

        textColor = Color.WHITE;
        scroller = new TickHandler();
        scroller.setTickListener(this);

        paint = new Paint();
        paint.setColor(textColor);
    }

    protected void measure() {
        viewHeight = getHeight();
        viewWidth = getWidth();
        // Three visible rows. For example, a 300 px high view gives digitHeight 100.
        digitHeight = viewHeight / 3.0f;

        resetColumns();
    }

    protected void resetColumns() {
        for (int i = 0; i < columnCount; i++) {
            DigitColumn col = columns[i];

            // Slot 0 sits hidden above the top, slot 1 is the top row, slot 2 the centre and slot
            // 3 the bottom row. With digits 8, 9, 0, 1, the 0 is centred, and currentDigit 7 is
            // the next value to enter above the 8.
            col.yOffsets[0] = 0.0f - digitHeight;
            col.yOffsets[1] = 0.0f;
            col.yOffsets[2] = digitHeight;
            col.yOffsets[3] = digitHeight * 2.0f;

            col.alphas[0] = 127;
            col.alphas[1] = 127;
            col.alphas[2] = 255;
            col.alphas[3] = 127;

            col.digits[0] = 8;
            col.digits[1] = 9;
            col.digits[2] = 0;
            col.digits[3] = 1;

            col.currentDigit = 7;
        }

        // Positions and sizes must be recomputed after the offsets change, because text size and
        // alpha are derived from each offset.
        layoutColumns();
        updateColors();
    }

    /**
     * Finds the index in the digits array that needs to stop at the midpoint.
     */
    protected int findStopIndex(DigitColumn column) {
        // The centre window is [digitHeight/2, 1.5*digitHeight]. With slots one digitHeight apart,
        // at most one slot falls inside it when aligned.
        int index = -1;
        for (int i = 0; i < column.yOffsets.length; i++) {
            if (column.yOffsets[i] >= (digitHeight / 2.0f) && column.yOffsets[i] <= (digitHeight + digitHeight / 2.0f)) {
                return i;
            }
        }

        return index;
    }

    protected void layoutColumns() {
        if (columnCount == 1) {
            columns[0].x = viewWidth / 2.0f;
        } else if (columnCount >= 2) {
            columns[0].x = edgeMargin;
            columns[columnCount - 1].x = viewWidth - edgeMargin;

            // For width 1080, margin 120 and 3 columns: increment = 840 / 2 = 420, so x = 120,
            // 540, 960.
            float incrementX = (float) (viewWidth - (edgeMargin * 2)) / (columnCount - 1);
            for (int i = 1; i < columnCount - 1; i++) {
                columns[i].x = edgeMargin + (i * incrementX);
            }
        }
    }

    protected void start() {
        // A repeated start neither restarts the ticker nor notifies the observer twice.
        if (running) {
            return;
        }

        scroller.start();
        running = true;

        if (observer != null) {
            observer.onAnimationStart();
        }
    }

    protected void stop() {
        if (running) {
            scroller.stop();
            running = false;
        }
    }

    protected boolean allStopped() {
        boolean stopped = true;

        for (int i = 0; i < columnCount; i++) {
            // With zero columns this reports stopped.
            stopped &= columns[i].stopped;
        }

        return stopped;
    }

    protected TextMetrics measureDigit(int column, int index) {
        DigitColumn col = columns[column];

        paint.setTextSize(col.textSizes[index]);

        TextMetrics metrics = new TextMetrics();
        Paint.FontMetrics fm = paint.getFontMetrics();

        // distance in Y between the baseline and the top of the current digit
        metrics.height = (int) Math.ceil(0.0f - fm.ascent);
        metrics.width = paint.measureText("" + col.digits[index]);

        return metrics;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Sizes are taken only on the first layout. Later size changes do not re-measure.
        if (!initialized) {
            measure();
            initialized = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (int i = 0; i < columnCount; i++) {
            DigitColumn col = columns[i];

            for (int j = 0; j < 4; j++) {
                TextMetrics tm = measureDigit(i, j);
                float x = col.x - tm.width / 2.0f;
                // Places the baseline so the ascent part of the glyph is centred vertically within
                // its slot.
                float y = col.yOffsets[j] + (digitHeight + tm.height) / 2.0f;

                paint.setAlpha(col.alphas[j]);
                paint.setTextSize(col.textSizes[j]);

                canvas.drawText("" + col.digits[j], x, y, paint);
            }
        }
    }

    /**
     * For each column, sets a random stop time and the distance it should
     * travel so it just hits its target digit upon stopping.
     * <p>
     * Previous scroll animation must have stopped.
     *
     * @param digits array of digits to stop on for each column (from left to
     *               right)
     * @return true if target digits set successfully
     */
    public boolean setTargets(int[] digits) {
        // Targets can only be set when the previous spin has ended and there is one digit per
        // column.
        if (digits.length != columnCount || running) {
            return false;
        }

        for (int i = 0; i < columnCount; i++) {
            int target = findStopIndex(columns[i]);
            int diff = (digits[i] - columns[i].digits[target]);
            // Each slot step down shows the previous digit, so going from 0 to target 3 takes 7
            // steps: (10-3)%10 = 7, plus 50 steps of five full turns, giving 57. From 3 to 0, diff
            // is -3 and (10+3)%10 = 3. The modulo math assumes digits 0 to 9.
            int adjust = (10 - diff) % 10 + 50;
            // Duration is 100 ms per step plus up to 999 ms of jitter, for example 5700 to 6699 ms
            // for 57 steps. The distance is exactly the step count times digitHeight.
            startColumn(i, 100 * adjust + (int) (Math.random() * 1000), adjust * digitHeight);
        }

        return true;
    }

    protected void startColumn(int column, int time, float distance) {
        DigitColumn col = columns[column];
        col.targetTime = time;
        col.targetDistance = distance;
        col.traveled = 0.0f;
        col.stopped = false;
    }

    protected void scrollColumn(int column, float distance) {
        // scroll yOffsets for all digits
        // wrap around is needed
        DigitColumn col = columns[column];
        for (int i = 0; i < 4; i++) {
            float next = col.yOffsets[i] + distance;
            if (next < viewHeight) {
                col.yOffsets[i] = next;
            } else {
                // A slot past the bottom moves up by viewHeight plus one digitHeight, four slots
                // in total, which keeps the spacing. For example, with digitHeight 100, an offset
                // of 320 becomes -80.
                col.yOffsets[i] = next - viewHeight - (digitHeight / 1.0f);
                col.digits[i] = col.currentDigit;

                // Incoming digits count down and wrap from 0 to 9.
                col.currentDigit--;
                if (col.currentDigit == -1) {
                    col.currentDigit = 9;
                }
            }
        }
    }

    protected void updateColors() {
        for (int i = 0; i < columnCount; i++) {
            DigitColumn col = columns[i];
            for (int j = 0; j < 4; j++) {
                float offset = col.yOffsets[j];
                // The four bands interpolate linearly by position. Above the top goes min to mid
                // size and alpha 85 to 127. The top row goes mid to max and 127 to 255. The second
                // row goes max back to mid and 255 to 127. The bottom row goes mid to min and 127
                // to 85. Offsets outside [-digitHeight, viewHeight] keep their last values.
                if (offset < 0.0f) { // above top
                    float p = (offset + digitHeight) / digitHeight;
                    col.textSizes[j] = minTextSize + (int) (p * (midTextSize - minTextSize));
                    col.alphas[j] = 85 + (int) (p * (127 - 85));
                } else if (offset < digitHeight) { // start scaling up
                    float p = offset / digitHeight;
                    col.textSizes[j] = midTextSize + (int) (p * (maxTextSize - midTextSize));
                    col.alphas[j] = 127 + (int) (p * (255 - 127));
                } else if (offset < digitHeight * 2) { // scaling down
                    float p = (offset - digitHeight) / digitHeight;
                    col.textSizes[j] = maxTextSize - (int) (p * (maxTextSize - midTextSize));
                    col.alphas[j] = 255 - (int) (p * (255 - 127));
                } else if (offset <= viewHeight) { // below bottom
                    float p = (offset - (digitHeight * 2)) / digitHeight;
                    col.textSizes[j] = midTextSize - (int) (p * (midTextSize - minTextSize));
                    col.alphas[j] = 127 - (int) (p * (127 - 85));
                }
            }
        }
    }

    // easing functions

    protected float ease(float progress) {
        return easeCurve(progress, 2);
    }

    private float easeCurve(float progress, double n) {
        // Quadratic ease-in-out. For example, 0.25 maps to 0.125, 0.5 to 0.5 and 0.75 to 0.875.
        float t = progress * 2;
        if (t < 1) {
            return (float) (0.5 * Math.pow(t, n));
        }

        // second half mirrors the curve into [0.5, 1]
        return (float) (1.0 - Math.abs(Math.pow(2 - t, n)) * 0.5);
    }

    // handle animation ticks

    @Override
    public void onTick(int millis) {
        boolean invalidate = false;
        for (int i = 0; i < columnCount; i++) {
            DigitColumn col = columns[i];

            if (!col.stopped) {
                // check for time
                if (millis >= col.targetTime) {
                    col.stopped = true;
                }

                // scroll
                float progress = Math.min(millis * 1.0f / col.targetTime, 1.0f);
                // Position is computed from total elapsed time rather than per-tick deltas, so a
                // slow tick cannot make a column overshoot its target.
                progress = ease(progress);

                float diff = progress * col.targetDistance;
                float scroll = diff - col.traveled;
                // Moves under 2 px are skipped without updating traveled, so they accumulate into
                // the next move instead of being lost; the last tick always moves to the target.
                if (scroll > 2.0f || col.stopped) {
                    scrollColumn(i, scroll);
                    col.traveled = diff;
                    invalidate = true;
                }
            }
        }

        updateColors();

        // Once every column stops, running is cleared so setTargets accepts a new spin.
        if (allStopped()) {
            running = false;
            scroller.stop();
            if (observer != null) {
                observer.onAnimationEnd();
            }
        }

        if (invalidate) {
            invalidate();
        }
    }
}
