/*
 * Row container that keeps its delete child laid out just beyond its right edge and reveals it by
 * scrolling its own content horizontally, clamped between 0 and that child's measured width.
 * OnSwipeItemTouchListener drives it from a RecyclerView: it notes the row under a down event,
 * takes over the gesture once the finger moves horizontally past the touch slop, scrolls the row
 * with each move and on release settles it fully open or closed. It remembers one open row so that
 * the next touch on any other row closes it first.
 */
package me.freecall.callindia.ui.recyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import me.freecall.callgermany.R;

/**
 * A list row whose child with id `delete` sits past its right edge; sliding the row left opens
 * it to show that child.
 */
public class SwipeItemLayout extends FrameLayout {

    public SwipeItemLayout(Context context) {
        super(context);
    }

    public SwipeItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Null when the row has no child with that id, which makes the maximum scroll 0 so the row
     * cannot slide.
     */
    protected View getMenu() {
        return findViewById(R.id.delete);
    }

    /**
     * How far the row can slide: the width of the `delete` child.
     */
    protected int getMaxScroll() {
        View menu = getMenu();
        return menu == null ? 0 : menu.getMeasuredWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after FrameLayout's own layout so the delete child's position overrides it.
        View menu = getMenu();
        if (menu != null) {
            int width = right - left;
            // Placed from the row's width to width plus its own width, full height, so it is
            // hidden until the content scrolls.
            menu.layout(width, 0, width + menu.getMeasuredWidth(), bottom - top);
        }
    }

    protected void moveTo(int x) {
        // With a maximum of 200, x = 250 scrolls to 200 and x = -30 to 0.
        scrollTo(Math.max(0, Math.min(getMaxScroll(), x)), 0);
    }

    public boolean isOpen() {
        // A partly slid row also counts as open.
        return getScrollX() > 0;
    }

    public void open() {
        moveTo(getMaxScroll());
    }

    public void close() {
        moveTo(0);
    }

    /**
     * Slides the rows of a RecyclerView: a horizontal drag moves the touched row, releasing it
     * opens or closes it by which half it is in, and touching another row closes the open one.
     */
    public static class OnSwipeItemTouchListener implements RecyclerView.OnItemTouchListener {
        protected int touchSlop;
        /**
         * The row under the current down event, or null when that child is not a SwipeItemLayout.
         */
        protected SwipeItemLayout touchedItem;
        /**
         * The row last settled open, so the next touch elsewhere can close it.
         */
        protected SwipeItemLayout openItem;
        protected float downX;
        protected float downY;
        /**
         * Previous x of the drag; each move scrolls by the difference from it.
         */
        protected float lastX;
        protected boolean dragging;

        public OnSwipeItemTouchListener(Context context) {
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = lastX = e.getX();
                    downY = e.getY();
                    dragging = false;
                    View child = rv.findChildViewUnder(e.getX(), e.getY());
                    touchedItem = child instanceof SwipeItemLayout ? (SwipeItemLayout) child : null;
                    if (openItem != null && openItem != touchedItem) {
                        // The touch only closes the open row.
                        openItem.close();
                        openItem = null;
                        touchedItem = null;
                        // Returning true hands the rest of this gesture to onTouchEvent, which
                        // ignores it because dragging is false.
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = e.getX() - downX;
                    float dy = e.getY() - downY;
                    // Horizontal movement must beat both the slop and the vertical movement: slop
                    // 16 with dx -20 and dy 5 starts a drag, while dx -20 and dy 25 leaves the
                    // list to scroll.
                    if (touchedItem != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                        dragging = true;
                        // Restarting from the current x keeps the distance travelled inside the
                        // slop from being applied to the row.
                        lastX = e.getX();
                        // Stops ancestors of the RecyclerView from taking the horizontal gesture
                        // away.
                        rv.getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // A tap on the open row (its delete button, say) closes it too.
                    if (openItem != null) {
                        openItem.close();
                        openItem = null;
                    }
                    break;
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            if (!dragging || touchedItem == null) {
                return;
            }
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    // A finger moving left lowers x, so lastX - x is positive and the row opens
                    // further: lastX 300 and x 280 scroll it by 20.
                    touchedItem.moveTo(touchedItem.getScrollX() + (int) (lastX - e.getX()));
                    lastX = e.getX();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Past half the delete width it opens: with a maximum of 200, a scroll of 120
                    // opens and a scroll of exactly 100 closes.
                    if (touchedItem.getScrollX() * 2 > touchedItem.getMaxScroll()) {
                        touchedItem.open();
                        openItem = touchedItem;
                    } else {
                        touchedItem.close();
                        openItem = null;
                    }
                    dragging = false;
                    break;
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
