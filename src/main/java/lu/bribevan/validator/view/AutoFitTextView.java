package lu.bribevan.validator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.Nullable;

/**
 * Text view that dynamically changes its font-size to always fit its text.
 * <p>
 * Calculations of this class are done on every global layout pass.
 * </p>
 */
public final class AutoFitTextView extends TextView {

	/**
	 * Default constructor.
	 *
	 * @param context - the context
	 */
	public AutoFitTextView(Context context) {
		super(context);
		init();
	}

	/**
	 * Default constructor.
	 *
	 * @param context - the context
	 * @param attrs   - the attributes
	 */
	public AutoFitTextView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Default constructor.
	 *
	 * @param context      - the context
	 * @param attrs        - the attributes
	 * @param defStyleAttr - the default style attribute
	 */
	public AutoFitTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * Refits to the current text.
	 */
	private final ViewTreeObserver.OnGlobalLayoutListener fitListener =
			() -> ViewLayoutUtil.fitText(getText().toString(), this);

	/**
	 * Initializes the view.
	 */
	void init() {
		// Runs on every global layout pass of the whole view tree while the view is attached, not
		// just when this text changes, and always refits to the current text.
		getViewTreeObserver().addOnGlobalLayoutListener(fitListener);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Added once per attachment: the listener that init or an earlier attachment added is
		// taken out first.
		getViewTreeObserver().removeOnGlobalLayoutListener(fitListener);
		getViewTreeObserver().addOnGlobalLayoutListener(fitListener);
	}

	@Override
	protected void onDetachedFromWindow() {
		// The window's tree observer outlives the view, so the listener leaves with the view.
		getViewTreeObserver().removeOnGlobalLayoutListener(fitListener);
		super.onDetachedFromWindow();
	}
}
