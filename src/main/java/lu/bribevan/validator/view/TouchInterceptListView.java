/*
 * Hands touch gestures to an overlay view instead of this list, so drags act on the overlay and
 * the list does not scroll under them. Once an intercept view is set, down, up and move events go
 * only to it, and every other action still reaches the list. Until then it behaves as a plain
 * ListView.
 */
package lu.bribevan.validator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * This ListView implementation allows to intercept the touch events on an overlay view
 * intercepting the underlying list view scroll mechanism.
 */
public class TouchInterceptListView extends ListView{

    /**
     * Null means touches are not redirected; it can be set or cleared at any time.
     */
    private View touchInterceptView = null;

    public TouchInterceptListView(Context context) {
        super(context);
    }

    public TouchInterceptListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchInterceptListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTouchInterceptView(View touchInterceptView){
        this.touchInterceptView = touchInterceptView;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchInterceptView == null) return super.dispatchTouchEvent(ev);
        final int action = ev.getActionMasked() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE) {
            // The overlay's own result is returned, so it alone decides whether the gesture counts
            // as handled.
            return touchInterceptView.dispatchTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
