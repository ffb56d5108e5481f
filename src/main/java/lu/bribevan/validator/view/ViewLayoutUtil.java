package lu.bribevan.validator.view;

import android.text.Layout;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import java.lang.reflect.Field;

import lu.bribevan.validator.app.CNSValidatorApp;
import lu.bribevan.validator.lang.util.CollectionsUtil;
import lu.bribevan.validator.lang.util.ObjectUser;

/**
 * Utility class for view layout management
 *
 */
public final class ViewLayoutUtil {

    public static final String TAG = ViewLayoutUtil.class.getName();

    private ViewLayoutUtil() {

    }

    public static ViewGroup.LayoutParams matchParent() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Find the first parent of the given type.
     *
     * @param view the view to retrieve the parent from
     * @param type the class type of the parent view to retrieve
     * @param <T>  the type of the view parent to retrieve
     * @return the first parent of the given view with the type <code>T</code>.
     */
    public static <T extends View> T firstParent(View view, Class<T> type) {
        // Starts at the direct parent, so the view itself is never returned. Returns null when no
        // ancestor matches.
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (type.isInstance(parent)) return type.cast(parent);
        }
        return null;
    }

    /**
     * Shrinks the paint's text size in 2 px steps until the text fits the current width. Does
     * nothing while the view has no width yet or when the text already fits.
     */
    public static void fitText(final String text, final TextView textView) {
        final TextPaint textPaint = textView.getPaint();
        if (textView.getWidth() > 0 && textPaint.measureText(text) > textView.getWidth()) {
            // loop to shrink
            while (textPaint.measureText(text) > textView.getWidth()) {
                textPaint.setTextSize(textPaint.getTextSize() - 2);
            }
            // remove the layout that was already created
            try {
                // Clears the first TextView field whose type is a Layout, so the text layout is
                // rebuilt with the smaller size.
                ObjectUser.useObject(TextView.class.getDeclaredFields(), fields -> {
                    Field staticLayoutField = CollectionsUtil.find(fields, field -> Layout.class.isAssignableFrom(field.getType()));
                    if (staticLayoutField != null) {
                        staticLayoutField.setAccessible(true);
                        staticLayoutField.set(textView, null);
                    }
                });
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            // re-set the text size
            textView.setTextSize(textPaint.getTextSize() / CNSValidatorApp.getContext().getResources().getDisplayMetrics().scaledDensity);
            ObjectUser.useObject(textView.getLayoutParams(), layoutParams -> {
                // Height becomes wrap_content so the view can shrink to fit the smaller text.
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                textView.setLayoutParams(layoutParams);
                // force a redraw of the view
                textView.invalidate();
                textView.requestLayout();
            });
            ObjectUser.optCast(ViewGroup.class, textView.getParent(), parent -> {
                // Runs only when the parent is a ViewGroup. Setting the same text again makes the
                // view redo its text before the parent lays out.
                textView.setText(textView.getText());
                parent.invalidate();
                parent.requestLayout();
            });
        }
    }

    /**
     * Traverses the view tree to find nodes
     * with layout_width and/or layout_height set to wrap_content,
     * and re-forces a call to 'layout' on them.
     *
     * @param viewRoot the root node of the (sub-)tree to traverse.
     */
    public static final void wrapContentAgain(final ViewGroup viewRoot) {
        wrapContentAgain(viewRoot, false, 0, 0);
    }

    /**
     * Traverses the view tree to find nodes
     * with layout_width and/or layout_height set to wrap_content,
     * and re-forces a call to 'layout' on them.
     *
     * @param viewRoot the root node of the (sub-)tree to traverse.
     */
    public static void wrapContentAgain(final ViewGroup viewRoot, boolean forceEveryWhere, int viewRootMeasureSpecWidth, int viewRootMeasureSpecHeight) {
        Log.d(
                TAG, "+++ LayoutWrapContentUpdater wrapContentAgain"
                        + " on subTreeRoot=[" + viewRoot + "]"
                        + ", with w=" + viewRootMeasureSpecWidth + " and h=" + viewRootMeasureSpecHeight
        );
        if (viewRoot == null) {
            return;
        }
        ViewGroup.LayoutParams rootLp = viewRoot.getLayoutParams();
        // A dimension that is not wrap_content and already has a size is re-measured as exactly
        // that size. Otherwise the passed spec is kept, which from the one-argument overload is 0
        // (UNSPECIFIED).
        int rootMeasWidth = viewRootMeasureSpecWidth
                , rootMeasHeight = viewRootMeasureSpecHeight;
        if (rootLp.width != ViewGroup.LayoutParams.WRAP_CONTENT && viewRoot.getWidth() > 0) {
            rootMeasWidth = View.MeasureSpec.makeMeasureSpec(viewRoot.getWidth(), View.MeasureSpec.EXACTLY);
        }
        if (rootLp.height != ViewGroup.LayoutParams.WRAP_CONTENT && viewRoot.getHeight() > 0) {
            rootMeasHeight = View.MeasureSpec.makeMeasureSpec(viewRoot.getHeight(), View.MeasureSpec.EXACTLY);
        }
        viewRoot.measure(rootMeasWidth, rootMeasHeight);
        // Must follow measure, because the recursion lays views out from their new measured sizes.
        recurseWrapContent(viewRoot, forceEveryWhere);
        viewRoot.requestLayout();
    }

    private static void recurseWrapContent(final View start, boolean forceEveryWhere) {
        // Views that are gone are skipped together with their whole subtree.
        if (start.getVisibility() == View.GONE) {
            return;
        }
        ViewGroup.LayoutParams lp = start.getLayoutParams();
        boolean hasChanged = false;
        boolean isWidthDirty = lp.width == ViewGroup.LayoutParams.WRAP_CONTENT || forceEveryWhere;
        boolean isHeightDirty = lp.height == ViewGroup.LayoutParams.WRAP_CONTENT || forceEveryWhere;
        if (isWidthDirty || isHeightDirty) {
            int newRight = start.getRight(), newBottom = start.getBottom();
            // Only positive measured sizes are applied, so an unmeasured view keeps its bounds.
            // Left and top never move.
            if (isWidthDirty && start.getMeasuredWidth() > 0) {
                newRight = start.getLeft() + start.getMeasuredWidth();
                hasChanged = true;
                Log.v(TAG, "+++ LayoutWrapContentUpdater recurseWrapContent set Width to " + start.getMeasuredWidth() + " of node Tag=" + start.getTag() + " [" + start + "]");
            }
            if (isHeightDirty && start.getMeasuredHeight() > 0) {
                newBottom = start.getTop() + start.getMeasuredHeight();
                hasChanged = true;
                Log.v(TAG, "+++ LayoutWrapContentUpdater recurseWrapContent set Height to " + start.getMeasuredHeight() + " of node Tag=" + start.getTag() + " [" + start + "]");
            }
            if (hasChanged) {
                start.layout(start.getLeft(), start.getTop(), newRight, newBottom);
            }
        }

        if (start instanceof ViewGroup) {
            ViewGroup startContainer = (ViewGroup) start;
            for (int i = 0; i < startContainer.getChildCount(); i++) {
                recurseWrapContent(startContainer.getChildAt(i), forceEveryWhere);
            }
        }
    }
}
