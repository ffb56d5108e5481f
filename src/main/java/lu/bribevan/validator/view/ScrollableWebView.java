package lu.bribevan.validator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import androidx.annotation.Nullable;

/**
 * Version of {@link android.webkit.WebView} that allows an application to
 * detect if the view has been scrolled.
 */
public class ScrollableWebView extends WebView {

	/**
	 * Callback class for scroll change events of this view.
	 */
	public interface ScrollCallback {
		void onScrollChanged(ScrollableWebView view, int l, int t, int oldl, int oldt);
	}

	private ScrollCallback scrollCallback;

	public ScrollableWebView(Context context) {
		super(context);
	}

	public ScrollableWebView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollableWebView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Sets the scroll callback that will be triggered when the view has been
	 * scrolled.
	 *
	 * @param callback - the callback to set or <code>null</code> to disable the
	 *                 callback
	 */
	public void setScrollCallback(@Nullable ScrollCallback callback) {
		// Only one callback is held; setting another replaces it.
		scrollCallback = callback;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Super runs first. The callback then gets the new offsets (l, t) and the previous ones
		// (oldl, oldt) in pixels.
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollCallback != null) {
			scrollCallback.onScrollChanged(this, l, t, oldl, oldt);
		}
	}
}
