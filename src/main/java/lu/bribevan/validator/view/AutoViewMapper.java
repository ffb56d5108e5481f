package lu.bribevan.validator.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * Helper class for mapping the {@link AutoView} annotation to a given object.
 * If the given object has member variables of the annotated type {@link View} or subclasses,
 * they might get mapped to a corresponding view in a given layout.
 */
public class AutoViewMapper {

	/**
	 * Interface used for find view callbacks.
	 * Helps to implement the same function for activities and views.
	 */
	private interface FindViewByIdProxy {
		/**
		 * @param id - id of the view to find
		 * @return - the view found
		 */
		View findViewById(@IdRes int id);

		/**
		 * @param id - id of the view to find
		 * @return - the view found
		 * @see View#getTag(int)
		 */
		View findViewByTag(@IdRes int id);

		/**
		 * @param view - the view to be tagged
		 * @param resId - id of the resource to bind to
		 * @see View#setTag(int, Object)
		 */
		void tagView(View view, @IdRes int resId);
	}

	/**
	 * Static helper only; not meant to be instantiated.
	 */
	private AutoViewMapper() {
	}

	/**
	 * Holds the class field cache for speeding about class reflecting.
	 * @see #mapAutoViews(Object, Context, FindViewByIdProxy, boolean)
	 */
	private static final HashMap<Class<?>, ArrayList<Field>> autoViewCache = new HashMap<>(100);

	/**
	 * Finds and maps all views annotated with {@link AutoView} of any variable of the target object.
	 *
	 * @param target - the target object to find views for. All annotated variables in the object will be
	 *               searched for. Note that superclass variables will be found as well.
	 * @param context - the context to use for finding associated views
	 * @param finder - the callback to use to actually retrieve the fields
	 * @param useTags - whether views are looked up in and stored as tags first
	 * @throws IllegalAccessException if a field is non-optional but missing
	 * @see #mapAutoViews(AppCompatActivity)
	 * @see #mapAutoViews(View)
	 * @see #mapAutoViews(Object, View)
	 */
	private static void mapAutoViews(Object target, Context context, FindViewByIdProxy finder, boolean useTags) throws IllegalAccessException {
		ArrayList<Field> fields;
		// The field scan and cache update run under the cache lock, so concurrent callers share
		// one map. The view lookups below run outside the lock.
		synchronized (autoViewCache) {
			fields = autoViewCache.get(target.getClass());
			if (fields == null) {
				// build list of fields that have the right annotation
				fields = new ArrayList<>();
				Class<?> tempClass = target.getClass();
				ArrayList<Field> tmpFieldList = new ArrayList<>();
				// Walks from the target class up through every superclass, so inherited annotated
				// fields are bound too, including private ones.
				while (tempClass != null) {
					tmpFieldList.addAll(Arrays.asList(tempClass.getDeclaredFields()));
					// iterate all declared fields of target
					for (Field f : tmpFieldList) {
						if (f.isAnnotationPresent(AutoView.class)) {
							fields.add(f);
						}
					}
					tempClass = tempClass.getSuperclass();
					tmpFieldList.clear();
				}
			}

			// Caps the cache at 100 classes. The entry dropped is whichever one the HashMap
			// iterator yields first.
			if (autoViewCache.size() >= 100) {
				// remove first item
				Iterator<Map.Entry<Class<?>, ArrayList<Field>>> item = autoViewCache.entrySet().iterator();
				item.next();
				item.remove();
			}
			autoViewCache.put(target.getClass(), fields);
		}
		for (Field f : fields) {
			// find target id
			AutoView annotation = Objects.requireNonNull(f.getAnnotation(AutoView.class));
			String name = annotation.resourceIdName();
			if (TextUtils.isEmpty(name)) {
				name = f.getName();
			}
			// retrieve the android identifier and skip if non-existent and optional
			int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
			// A missing id throws for required fields. Optional fields keep their current value.
			if (id <= 0) {
				if (!annotation.optional()) {
					throw new IllegalAccessException("Non optional AutoView missing " + f.getName());
				}
				continue;
			}
			// only private fields might be inaccessible
			if (!f.isAccessible()) {
				f.setAccessible(true);
			}
			// set the field reference
			View view;
			if (useTags) {
				// A view stored as a tag on the root under this id is reused before the hierarchy
				// is searched. Tags that are not Views are ignored.
				view = finder.findViewByTag(id);
				if (view == null) {
					view = finder.findViewById(id);
				}
			} else {
				view = finder.findViewById(id);
			}
			// The id can exist without a matching view under this root. In that case the field is
			// set to null, even when it is not optional.
			f.set(target, view);
			if (useTags) {
				if (view != null) {
					// Stores the found view on the root, so a later mapping of the same root, e.g.
					// a recycled view, skips findViewById.
					finder.tagView(view, id);
				}
			}
		}
	}

	/**
	 * Activity counter-part to {@link #mapAutoViews(Object, View)}.
	 *
	 * @see #mapAutoViews(Object, Context, FindViewByIdProxy, boolean)
	 */
	public static void mapAutoViews(final AppCompatActivity activity) throws IllegalAccessException {
		// An activity offers no root view to hold tags, so tag lookup is disabled.
		mapAutoViews(activity, activity, new FindViewByIdProxy() {
			@Override
			public View findViewById(int id) {
				return activity.findViewById(id);
			}

			@Override
			public View findViewByTag(int id) {
				return null;
			}

			@Override
			public void tagView(View view, int resId) {
			}
		}, false); // don't set tags on views as there is no parent
	}

	/**
	 * Map for a given target.
	 *
	 * @param target - the target object to find views for. Note that superclass field views will be found as well.
	 * @see #mapAutoViews(AppCompatActivity)
	 * @see #mapAutoViews(View)
	 * @see #mapAutoViews(Object, Context, FindViewByIdProxy, boolean)
	 */
	public static void mapAutoViews(Object target, View view) throws IllegalAccessException {
		FindViewByIdProxy finder = new FindViewByIdProxy() {
			@Override
			public View findViewById(int id) {
				return view.findViewById(id);
			}

			@Override
			public View findViewByTag(int id) {
				Object test = view.getTag(id);
				return test instanceof View ? (View) test : null;
			}

			@Override
			public void tagView(View tagged, int resId) {
				view.setTag(resId, tagged);
			}
		};
		mapAutoViews(target, view.getContext(), finder, true);
	}

	/**
	 * View counter-part to {@link #mapAutoViews(Object, View)} where the target is the view itself.
	 *
	 * @see #mapAutoViews(Object, Context, FindViewByIdProxy, boolean)
	 */
	public static void mapAutoViews(final View target) throws IllegalAccessException {
		// The view is both the object whose fields are filled and the root that is searched.
		mapAutoViews(target, target);
	}
}
