package lu.bribevan.validator.view;

import android.animation.TimeAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ScrollView;

/**
 * A <code>ScrollView</code> enabling only auto vertical scrolling.
 */
public class VerticalAutoScrollView extends ScrollView {

    private boolean autoScroll = true;

    private static final int SCROLL_STEP = 1;

    private final Handler delayHandler = new Handler();

    private final TimeAnimator scrollAnimator = new TimeAnimator();

    /**
     * Scrolls down one pixel per animation frame. At the bottom it waits 500 ms and then swaps in
     * the backward listener, so the content moves back and forth.
     */
    private final TimeAnimator.TimeListener forwardListener = new TimeAnimator.TimeListener() {

        @Override
        public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
            if (canScrollVertically(SCROLL_STEP)) {
                scrollBy(0, SCROLL_STEP);
            } else {
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollAnimator.setTimeListener(backwardListener);
                    }
                }, 500);
            }
        }
    };

    /**
     * Mirrors the forward listener: scrolls up to the top, then after 500 ms switches back to the
     * forward listener.
     */
    private final TimeAnimator.TimeListener backwardListener = new TimeAnimator.TimeListener() {

        @Override
        public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
            if (canScrollVertically(-SCROLL_STEP)) {
                scrollBy(0, -SCROLL_STEP);
            } else {
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollAnimator.setTimeListener(forwardListener);
                    }
                }, 500);
            }
        }
    };

    /**
     * Constructor
     * <p>
     * This method is called when you are creating your <code>VerticalAutoScrollView</code> from
     * different java code.
     *
     * @param context interface to the global information about an application environment
     */
    public VerticalAutoScrollView(Context context) {
        super(context);
        init();
    }

    /**
     * Constructor
     * <p>
     * This method is called when you are creating your <code>VerticalAutoScrollView</code> from
     * a xml file.
     *
     * @param context interface to the global information about an application environment
     * @param attrs   the attributes of the XML tag that is inflating the view.
     */
    public VerticalAutoScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Constructor
     * <p>
     * This method is called when you are creating your <code>VerticalAutoScrollView</code> from
     * different java code.
     *
     * @param context      interface to the global information about an application environment
     * @param attrs        the attributes of the XML tag that is inflating the view.
     * @param defStyleAttr An attribute in the current theme that contains a reference to a style resource that supplies
     *                     default values for the view
     */
    public VerticalAutoScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Initializes the behaviour of this view. It initializes the auto scroll animation,
     * and makes sure the scrollbar is never shown.
     */
    private void init() {
        scrollAnimator.setInterpolator(new LinearInterpolator());
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        // Not focusable, so this view itself does not take focus.
        setFocusable(false);
    }

    public boolean isAutoScroll() {
        return autoScroll;
    }

    public void setAutoScroll(boolean autoScroll) {
        this.autoScroll = autoScroll;
        updateAutoScroll();
    }

    /**
     * Scrolling runs only when it is enabled and the first child is taller than this view.
     * Otherwise the position resets to the top. Heights are known only after layout, so this is
     * re-evaluated on layout and attach.
     */
    private void updateAutoScroll() {
        View child = getChildAt(0);
        if (autoScroll && child != null && child.getHeight() > getHeight()) {
            // A scroll under way keeps its direction; only a stopped one starts forward.
            if (!scrollAnimator.isStarted()) {
                scrollAnimator.setTimeListener(forwardListener);
                scrollAnimator.start();
            }
        } else {
            cancelScroll();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateAutoScroll();
    }

    /**
     * Removing all pending callbacks drops any queued direction swap. Otherwise it could switch a
     * freshly started forward scroll to backward.
     */
    private void cancelScroll() {
        scrollAnimator.cancel();
        delayHandler.removeCallbacksAndMessages(null);
        scrollTo(0, 0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAutoScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the animator and pending posts so nothing keeps scrolling a detached view.
        cancelScroll();
    }

    /**
     * Ignored, so children cannot change this view's interception.
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    /**
     * Returns false without dispatching, so user touches never reach this view or its children.
     * Only the animator moves the content.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return false;
    }

}
