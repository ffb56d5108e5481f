package lu.bribevan.validator.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;

import lu.bribevan.validator.R;
import lu.bribevan.validator.lang.util.ViewUtil;

/**
 * A horizontal layout container containing a list of
 * section views (currently <code>TextView</code> only)
 * <p>
 * Sections are always equally sized to be always visible. <code>TextView</code>s
 * can be selected. When selecting another section the previously selected will
 * be unselected.
 * </p>
 */
public final class SectionSelector extends LinearLayoutCompat {

	/**
	 * Callback interface for selection change events.
	 */
	public interface SelectionChangedListener {

		/**
		 * Callback function for when the selected section have changed.
		 * <p>
		 * Possible if the selected section have been removed and the first, if exists, got
		 * selected, so that there is always a selected section.
		 * </p>
		 *
		 * @param oldIndex - old selected view's index (<code>-1</code> if previously no child was selected)
		 * @param newIndex - new selected view's index (<code>-1</code> if now no child is selected)
		 */
		void onSelectionChanged(int oldIndex, int newIndex);
	}

	private SelectionChangedListener selectionChangedListener;

	/**
	 * Drawable for Background with a given color/tint mode.
	 */
	private Drawable selectionBackground;

	/**
	 * The current selected view.
	 */
	private View selectedView;

	/**
	 * Default constructor.
	 *
	 * @param context - the context
	 */
	public SectionSelector(Context context) {
		super(context);
		init(context, null);
	}

	/**
	 * Default constructor.
	 *
	 * @param context - the context
	 * @param attrs   - the attribute set
	 */
	public SectionSelector(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * Default constructor.
	 *
	 * @param context      - the context
	 * @param attrs        - the attribute set
	 * @param defStyleAttr - the default style attribute
	 */
	public SectionSelector(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	/**
	 * Initializes the view.
	 *
	 * @param ctx   - the context
	 * @param attrs - the attributes
	 */
	private void init(Context ctx, @Nullable AttributeSet attrs) {
		// Uses super because this class's setOrientation always throws.
		super.setOrientation(HORIZONTAL);
		TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.SectionSelector, 0, 0);
		try {
			// create drawable
			selectionBackground = a.getDrawable(R.styleable.SectionSelector_selectionDrawable);
			// fallback drawable
			if (selectionBackground == null) {
				// A missing selection drawable falls back to plain black.
				selectionBackground = new ColorDrawable(Color.BLACK);
			}
			// add tint to drawable
			if (a.hasValue(R.styleable.SectionSelector_selectionTint)) {
				int tint = a.getColor(R.styleable.SectionSelector_selectionTint, Color.BLACK);
				// The tint applies only when selectionTint is set, and the mode falls back to 3
				// before ViewUtil.intToPorterDuffMode maps it.
				int mode = a.getInt(R.styleable.SectionSelector_selectionTintMode, 3);
				selectionBackground.setColorFilter(new PorterDuffColorFilter(tint, ViewUtil.intToPorterDuffMode(mode)));
			}
		} finally {
			a.recycle();
		}
	}

	/**
	 * Recalculates the width of child views to show the same amount of children
	 */
	private void recalcLayouts() {
		// resize children so they all have the same same width at maximum available width
		for (int i = 0; i < getChildCount(); ++i) {
			// Width 0 with weight 1/n splits the full width evenly, e.g. 4 children get 0.25 each.
			// Any params given to addView are replaced here.
			getChildAt(i).setLayoutParams(new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f / getChildCount()));
		}
		invalidate();
	}

	/**
	 * Selects the given view (takes no effect if null or already selected).
	 *
	 * @param v - the view to select or <code>null</code> to deselect all views
	 */
	private void selectView(@Nullable View v) {
		// deselect
		if (v == null && selectedView != null) {
			// The index is read before clearing, and the listener gets (oldIndex, -1).
			int oldIndex = indexOfChild(selectedView);
			selectedView.setBackground(null);
			selectedView = null;
			if (selectionChangedListener != null) {
				selectionChangedListener.onSelectionChanged(oldIndex, -1);
			}
		} else if (v != null && !v.equals(selectedView)) {
			// Reselecting the current view does nothing and fires no callback.
			int oldIndex = -1;
			// remove button from prev. view
			if (selectedView != null) {
				// disable previous button state
				selectedView.setBackground(null);
				oldIndex = indexOfChild(selectedView);
			}
			// enable new button status
			selectedView = v;
			// One drawable instance is shared. The previous view's background is cleared first, so
			// only the selected view holds it.
			selectedView.setBackground(selectionBackground);
			if (selectionChangedListener != null) {
				// The old index is -1 when nothing was selected before.
				selectionChangedListener.onSelectionChanged(oldIndex, indexOfChild(selectedView));
			}
		}
	}

	/**
	 * @param listener - the listener for selection change callbacks
	 */
	public void setSelectionChangedListener(SelectionChangedListener listener) {
		selectionChangedListener = listener;
	}

	@Override
	public void addView(final View view, int idx, ViewGroup.LayoutParams params) {
		// Children that are not TextViews are rejected before being added.
		if (!(view instanceof TextView)) {
			throw new IllegalArgumentException("This container only supports text view as children");
		}
		// don't care about the actual layout params as they will be overwritten
		super.addView(view, idx, params);
		recalcLayouts();
		// set callback for on click events
		view.setOnClickListener(this::selectView);
		// the first view should be selected by default
		if (getChildCount() == 1) {
			// The first child is selected automatically, which fires the listener with (-1, 0).
			selectView(view);
		}
	}

	@Override
	public void removeView(View view) {
		// Only removeView reselects; removeViewAt and removeAllViews do not pass through here.
		super.removeView(view);
		// removed view was selected: select another view (best the first) if possible
		if (view.equals(selectedView)) {
			// The removed view is no longer a child, so the listener's old index is -1. E.g.
			// removing the selected child yields (-1, 0), or (-1, -1) when no children remain.
			if (getChildCount() > 0) {
				selectView(getChildAt(0));
			} else {
				selectView(null);
			}
		}
		recalcLayouts();
	}

	/**
	 * @return Index of the current selected child
	 */
	public int getSelectedIndex() {
		// Recomputed on each call, so the index follows shifts caused by adds and removals.
		return selectedView == null ? -1 : indexOfChild(selectedView);
	}

	/**
	 * Tries to select the child at the given index (if the index is outside the child number then nothing happens).
	 * If the index is occupied then the method will fire the according selection changed event.
	 *
	 * @param idx the index of the section to select
	 */
	public void setSelectedIndex(int idx) {
		// Out-of-range indices are ignored silently.
		if (idx >= 0 && idx < getChildCount()) {
			selectView(getChildAt(idx));
		}
	}

	/**
	 * @throws UnsupportedOperationException always as orientation cannot be changed once it has been set.
	 */
	@Override
	public void setOrientation(int orientation) {
		// Orientation stays horizontal; init sets it through super.
		throw new UnsupportedOperationException();
	}
}
