package lu.bribevan.validator.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

import lu.bribevan.validator.R;

/**
 * A Android view that appends a String to its text.
 * <p>
 * This is helpful for static texts that will be appended to the variable text
 * value such as measuring units.
 * </p>
 */
public final class AppendedTextView extends AppCompatTextView {

	private String appendedText;

	/**
	 * Default constructor.
	 *
	 * @param context - the context
	 */
	public AppendedTextView(Context context) {
		super(context);
		init(context, null);
	}

	/**
	 * Default constructor.
	 *
	 * @param context - the context
	 * @param attrs   - the attribute set
	 */
	public AppendedTextView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * Default constructor.
	 *
	 * @param context      - the context
	 * @param attrs        - the attribute set
	 * @param defStyleAttr - the style attribute
	 */
	public AppendedTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	/**
	 * Initializes the view.
	 *
	 * @param context - the context
	 * @param attrs   - the attribute set
	 */
	private void init(Context context, @Nullable AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AppendedTextView, 0, 0);
		try {
			// The result is null when the attribute is not set.
			appendedText = a.getString(R.styleable.AppendedTextView_appendedText);
		} finally {
			a.recycle();
		}
		// The super constructor can set the text before appendedText is read. Setting it again
		// here appends the suffix.
		setText(getText());
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		// Every call appends the suffix, so passing getText() back in appends it a second time. A
		// null text counts as empty.
		super.setText(String.format(Locale.US, "%s%s", text != null ? text : "", !TextUtils.isEmpty(appendedText) ? appendedText : ""), type);
	}
}
