package lu.bribevan.validator.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used for easy setting-up views.
 * <p>
 * Marking member variables of type View with this annotation will automatically map them to existing views
 * using their variable name. To avoid conflicts, the real view id can be specified with {@link #resourceIdName()}.
 * </p>
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AutoView {

	/**
	 * @return - the name of the resource which id this view should be bound to.
	 * Default will map to a resource with the same name as the annotated field.
	 * Use this if there are conflicts or the id does not match camel case naming conventions.
	 */
	String resourceIdName() default "";

	/**
	 * @return - whether the view is not required to exist with the given id.
	 * An <code>IllegalAccessException</code> will be thrown if the resource does not exist and this is false.
	 * Used e.g. for including conditional layouts.
	 * Note that the view will keep it's initialized value, so {@code null} in most cases.
	 */
	boolean optional() default false;
}
