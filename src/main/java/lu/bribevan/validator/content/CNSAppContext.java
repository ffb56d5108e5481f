/*
 * Wraps the application context so that its locale comes from a user preference, with "fr" as the
 * default, and its resources go through ResourcesProxy. setUserLocale saves and applies a new
 * language. ensureLocaleSet re-applies the saved one.
 */
package lu.bribevan.validator.content;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.util.Locale;

import lu.bribevan.validator.content.res.ResourcesProxy;
import lu.bribevan.validator.content.res.ResourcesUtils;

public final class CNSAppContext extends ContextWrapper {

    private static final String USER_PREFS_NAME = "uprefs";
    private static final String DEFAULT_LOCALE = "fr";
    private static final String USER_LOCALE = "userLocale";

    public CNSAppContext(Context context) {
        // Reads the saved locale from the unwrapped context's preferences, then wraps the context
        // returned by ResourcesUtils.setCurrentLocale.
        super(ResourcesUtils.setCurrentLocale(context, new Locale(context.getSharedPreferences(USER_PREFS_NAME , Context.MODE_PRIVATE).getString(USER_LOCALE, DEFAULT_LOCALE))));
    }

    @Override
    public Resources getResources() {
        // Makes a new ResourcesProxy on every call, around the wrapped context's current
        // resources.
        return new ResourcesProxy(super.getResources());
    }

    public void setUserLocale(Locale locale) {

        // Only the language is kept, so Locale("de", "LU") is saved as "de". apply() updates the
        // in-memory preferences at once, which means ensureLocaleSet sees the new value right
        // away.
        getSharedPreferences(USER_PREFS_NAME , Context.MODE_PRIVATE).edit().putString(USER_LOCALE, locale.getLanguage()).apply();
        ResourcesUtils.setCurrentLocale(this, locale);
    }

    public CNSAppContext ensureLocaleSet() {
        ResourcesUtils.setCurrentLocale(this, new Locale(getSharedPreferences(USER_PREFS_NAME , Context.MODE_PRIVATE).getString(USER_LOCALE, DEFAULT_LOCALE)));
        return this;
    }

    public boolean hasPermission(final String permission) {

        return (checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }
}
