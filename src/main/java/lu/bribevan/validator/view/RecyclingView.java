package lu.bribevan.validator.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;

import lu.bribevan.validator.R;

/**
 * Base class for any class that is intended to be a Android view.
 * <p>
 * As views are most of the time created dynamically, the resource of the view
 * has to be set manually, and thus cannot be retrieved dynamically. For
 * instance save for Adapter all classes that implement Views should derive from
 * this class.
 *
 */
public abstract class RecyclingView {

	/**
	 * Methods that returns the resource ID of the UI layout file.
	 */
	protected abstract int getMainLayoutId();

	/**
	 * Called when resources should be recycled.
	 * Called when the view is reused by another recycling view.
	 * No need to dealloc just leave dirty.
	 */
	protected void recycle() {
	}

	protected final Context context;
	protected final View view;

	/**
	 * Default constructor.
	 *
	 * @param ctx - any context
	 * @param v   - the view which view resource should be used for the recycling
	 *            view. If <code>null</code> then the {@link #getMainLayoutId()}
	 *            resource is used instead.
	 */
	protected RecyclingView(Context ctx, @Nullable View v) {
		context = ctx;
		// getMainLayoutId runs inside the base constructor, before subclass fields are
		// initialized, so it must not depend on them. Inflating with a null parent drops the
		// root's XML layout params.
		view = (v != null ? v : LayoutInflater.from(context).inflate(getMainLayoutId(), null, false));
		Object item = view.getTag(R.id.recycling_view_id);
		// The previous owner of a reused view is told to recycle before this instance takes over
		// the tag, so one RecyclingView owns a view at a time.
		if (item instanceof RecyclingView) {
			((RecyclingView) item).recycle();
		}
		view.setTag(R.id.recycling_view_id, this);
		try {
			// Runs before subclass field initializers, so an @AutoView field with its own
			// initializer is overwritten after mapping.
			AutoViewMapper.mapAutoViews(this, view);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * @return the context used for creating the view
	 */
	final public Context getContext() {
		return context;
	}

	/**
	 * @return the recycled view
	 */
	final public View getView() {
		return view;
	}
}
