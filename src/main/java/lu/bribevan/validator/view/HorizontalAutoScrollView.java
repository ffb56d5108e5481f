package lu.bribevan.validator.view;

import android.animation.TimeAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.HorizontalScrollView;

import androidx.annotation.Nullable;

/**
 * A horizontal scroll view that auto scrolls given content back and forth.
 * If no content view exist, then auto scrolling will stay inactive.
 */
public class HorizontalAutoScrollView extends HorizontalScrollView {
	/**
	 * Pixels moved per animator frame. deltaTime is ignored, so the speed follows the frame rate.
	 */
	private static final int SCROLL_STEP = 1;

	private final TimeAnimator scrollAnimator;
	private boolean autoScroll = true;
	private final Handler delayHandler = new Handler();

	public HorizontalAutoScrollView(Context context) {
		super(context);
		// Must be assigned before init(), which configures it.
		scrollAnimator = new TimeAnimator();
		init();
	}

	public HorizontalAutoScrollView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		scrollAnimator = new TimeAnimator();
		init();
	}

	public HorizontalAutoScrollView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		scrollAnimator = new TimeAnimator();
		init();
	}

	/**
	 * Force fling not do anything.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	/**
	 * Make the view touch insensitive.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returning false means neither this view nor its children receive any touch event.
		return false;
	}

	/**
	 * Make the view touch insensitive.
	 */
	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
	}

	private void init() {
		scrollAnimator.setInterpolator(new LinearInterpolator());
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		setFocusable(false);
	}

	/**
	 * Scrolls the content in the inner child view of this layout.
	 */
	private final TimeAnimator.TimeListener forwardListener = new TimeAnimator.TimeListener() {
		@Override
		public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
			// At the end the animator keeps running but scrolls nothing. The direction flips after
			// a 500 ms pause.
			if (canScrollHorizontally(SCROLL_STEP)) {
				scrollBy(SCROLL_STEP, 0);
			} else {
				// reached end of content
				delayHandler.postDelayed(
						new Runnable() {
							@Override
							public void run() {
								scrollAnimator.setTimeListener(backwardListener);
							}
						}, 500
				);
			}
		}
	};

	/**
	 * Backward motion flipped from {@link #forwardListener}.
	 */
	private final TimeAnimator.TimeListener backwardListener = new TimeAnimator.TimeListener() {
		@Override
		public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
			if (canScrollHorizontally(-SCROLL_STEP)) {
				scrollBy(-SCROLL_STEP, 0);
			} else {
				// reached start of content
				delayHandler.postDelayed(
						new Runnable() {
							@Override
							public void run() {
								scrollAnimator.setTimeListener(forwardListener);
							}
						}, 500
				);
			}
		}
	};

	/**
	 * @return whether the view will auto scroll.
	 */
	public boolean isAutoScroll() {
		return this.autoScroll;
	}

	/**
	 * Enables or disables auto scrolling.
	 *
	 * @param autoScroll - true for enabling, false for disabling
	 */
	public void setAutoScroll(boolean autoScroll) {
		this.autoScroll = autoScroll;
		updateAutoScroll();
	}

	/**
	 * Helper function to start scrolling when possible.
	 */
	private void updateAutoScroll() {
		View child = getChildAt(0);
		// Auto scrolling needs the first child to be wider than this view; otherwise the position
		// resets to the start. Each call sets the forward listener again, so any relayout reverts
		// to scrolling forward.
		if (autoScroll && child != null && child.getWidth() > getWidth()) {
			scrollAnimator.setTimeListener(forwardListener);
			scrollAnimator.start();
		} else {
			cancelScroll();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		updateAutoScroll();
	}

	private void cancelScroll() {
		scrollAnimator.cancel();
		// Drops pending direction flips so that none fires after cancelling.
		delayHandler.removeCallbacksAndMessages(null);
		scrollTo(0, 0);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops the animator while detached. onAttachedToWindow restarts it.
		cancelScroll();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		updateAutoScroll();
	}
}
