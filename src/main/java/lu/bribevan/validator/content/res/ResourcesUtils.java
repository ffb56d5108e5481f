package lu.bribevan.validator.content.res;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import java.util.Locale;

/**
 * Resource lookups that follow the locale chosen for the app.
 */
public final class ResourcesUtils {

    private ResourcesUtils() {
    }

    /**
     * Applies the locale to the context's resources in place, and as the default locale.
     *
     * @return the same context
     */
    @SuppressWarnings("deprecation")
    public static Context setCurrentLocale(Context context, Locale locale) {
        Locale.setDefault(locale);
        final Resources resources = context.getResources();
        final Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    public static Locale getCurrentLocale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    public static String getCurrentLanguage(Context context) {
        return getCurrentLocale(context).getLanguage();
    }

    public static String getString(Context context, int resId) {
        return context.getResources().getString(resId);
    }

    /**
     * @return the string resource of that name, or "" when there is none
     */
    public static String getString(Context context, String name) {
        final int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return resId == 0 ? "" : getString(context, resId);
    }

    public static int getColor(Context context, int resId) {
        return ResourcesCompat.getColor(context.getResources(), resId, context.getTheme());
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ResourcesCompat.getDrawable(context.getResources(), resId, context.getTheme());
    }
}
