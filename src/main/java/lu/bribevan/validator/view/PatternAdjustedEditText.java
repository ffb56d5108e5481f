package lu.bribevan.validator.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import java.util.HashSet;

import lu.bribevan.validator.R;

/**
 * Text edit that adds whitespaces automatically to achieve a predefined pattern.
 * <p>
 * The text view will provide a method for returning the pattern matched text w/o whitespaces.
 * Furthermore it will indicate if the pattern of the current entered text is matching its pattern.
 * </p><p>
 * Note that the cursor is moved to the end of the text after every change.
 * </p>
 */
public final class PatternAdjustedEditText extends AppCompatEditText {

	private PatternAdjustedWatcher watcher;
	/**
	 * Outside watchers are kept here instead of on the view. The HashSet ignores duplicate adds
	 * and gives no call order.
	 */
	private HashSet<TextWatcher> proxyWatcher;

	/**
	 * Lazy initializer for the proxy watchers.
	 *
	 * @return proxy watchers.
	 */
	private HashSet<TextWatcher> getProxyWatcher() {
		if (proxyWatcher == null) {
			proxyWatcher = new HashSet<>();
		}
		return proxyWatcher;
	}

	/**
	 * Inner proxy text change watcher, used for ensuring the pattern of the text view.
	 */
	private final class PatternAdjustedWatcher implements TextWatcher {
		private final String pattern;

		public PatternAdjustedWatcher(String pattern) {
			this.pattern = pattern;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			for (TextWatcher w : getProxyWatcher()) {
				w.beforeTextChanged(s, start, count, after);
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			for (TextWatcher w : getProxyWatcher()) {
				w.onTextChanged(s, start, before, count);
			}
		}

		@Override
		public void afterTextChanged(Editable editable) {
			// Detaching itself keeps the setText below from re-entering this method. It is
			// reattached at the end.
			PatternAdjustedEditText.super.removeTextChangedListener(this);
			// normalize input text (i.e. only allow correct matches with whitespaces)
			StringBuilder text = new StringBuilder();
			// Only the spaces in the pattern matter, and the pattern length caps the text. E.g.
			// pattern "12 34" turns "1234" into "12 34" and drops a fifth character.
			for (int tick = 0, textIndex = 0; textIndex < editable.length() && tick < pattern.length(); ++tick, ++textIndex) {
				if (pattern.charAt(tick) == ' ' && editable.charAt(textIndex) != ' ') {
					text.append(' ');
					++tick;
				}
				text.append(editable.charAt(textIndex));
			}
			PatternAdjustedEditText.this.setText(text.toString());
			// The cursor always moves to the end, whatever position was edited.
			setSelection(text.length());
			if (!getProxyWatcher().isEmpty()) {
				// Proxies receive a copy of the formatted text, so changes they make to it do not
				// reach the field.
				Editable parsed = new SpannableStringBuilder(text);
				for (TextWatcher w : getProxyWatcher()) {
					w.afterTextChanged(parsed);
				}
			}
			PatternAdjustedEditText.super.addTextChangedListener(this);
		}
	}

	public PatternAdjustedEditText(Context context) {
		super(context);
		init(context, null);
	}

	public PatternAdjustedEditText(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public PatternAdjustedEditText(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	/**
	 * Initializes the text-view.
	 *
	 * @param context the context
	 * @param attrs   the attribute set
	 */
	private void init(Context context, @Nullable AttributeSet attrs) {
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.PatternAdjustedEditText, 0, 0);
		try {
			String pattern = array.getString(R.styleable.PatternAdjustedEditText_pattern);
			if (!TextUtils.isEmpty(pattern)) {
				setPattern(pattern);
			}
		} finally {
			array.recycle();
		}
	}

	@Override
	public void addTextChangedListener(TextWatcher watcher) {
		// Outside watchers are only notified by the pattern watcher, so they receive nothing until
		// a pattern is set.
		getProxyWatcher().add(watcher);
	}

	@Override
	public void removeTextChangedListener(TextWatcher watcher) {
		getProxyWatcher().remove(watcher);
	}

	/**
	 * Sets the text patter that lets whitespaces be added automatically.
	 *
	 * @param pattern the new pattern
	 */
	public void setPattern(String pattern) {
		if (watcher != null) {
			super.removeTextChangedListener(watcher);
		}
		// Replaces the previous pattern watcher so that only one formats the text.
		super.addTextChangedListener((watcher = new PatternAdjustedWatcher(pattern)));
	}

	/**
	 * @return the non-formatted text (without blanks)
	 */
	public String getUnformattedText() {
		Editable text = getText();
		return text != null ? text.toString().replace(" ", "") : "";
	}

	/**
	 * @return true if the text is matching the given pattern.
	 */
	public boolean isPatternMatching() {
		// Compares counts of non-space characters only. Requires setPattern to have run, since
		// watcher is null before that.
		return (getUnformattedText().length() == (watcher.pattern.replace(" ", "")).length());
	}
}
