package lu.bribevan.validator.view;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

import lu.bribevan.validator.R;
import lu.bribevan.validator.lang.util.CollectionsUtil;
import lu.bribevan.validator.log.CNSLog;

/**
 * Helper class to manage the presentation of a web page according to the existing platform.
 */
public final class WebPagePresenter {

    private WebPagePresenter() {
    }

    /**
     * Shows web custom tab for the provided <code>url</code>.
     *
     * @param activity the hosting activity
     * @param url      the url to present
     * @return <code>true</code> if the presentation was successfully presented. <code>false</code> otherwise.
     */
    private static boolean presentCustomTab(AppCompatActivity activity, Uri url) {
        CustomTabsIntent intent = new CustomTabsIntent.Builder()
                // set the colors to the default view schemes
                .setDefaultColorSchemeParams(
                        new CustomTabColorSchemeParams.Builder()
                                .setToolbarColor(Color.WHITE)
                                .setSecondaryToolbarColor(activity.getResources().getColor(R.color.cns_blue))
                                .build()
                )
                .build();
        // present the url
        intent.intent.setData(url);

        // check if there is actually an app able to handle the intent
        ResolveInfo resolveInfo = CollectionsUtil.first(activity.getPackageManager().queryIntentActivities(intent.intent, PackageManager.MATCH_DEFAULT_ONLY));
        // if there is no such app return false
        if (resolveInfo == null) {
            // Returning false lets the public overload fall back to the alternative intent.
            return false;
        }

        try {
            // Pins the intent to the first resolved package, so the tab opens in that app rather
            // than in any matching handler.
            intent.intent
                    // set the target package found
                    .setPackage(resolveInfo.activityInfo.packageName)
                    // set the launch flags
                    .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // launch the custom tab
            intent.launchUrl(activity, url);
            return true;
        } catch (Exception e) {
            // Any launch failure is logged and reported as false, so the caller falls back.
            CNSLog.w(e);
            return false;
        }
    }

    /**
     * Shows the correct presentation of the given <code>url</code> according to the current
     * platform support.
     * <p>
     * If it is impossible to show a <i>custom tab</i> the <code>alternativeIntent</code>
     * will be used to show the provided web page.
     *
     * @param activity          the hosting activity
     * @param url               the url to present
     * @param alternativeIntent the alternative intent to use in case it is impossible to
     *                          show a <i>custom tab</i>
     */
    public static void presentCustomTab(AppCompatActivity activity, Uri url, Intent alternativeIntent) {
        // The alternative intent is started only when the custom tab could not be shown. It is not
        // checked for a handler here, so startActivity can throw ActivityNotFoundException.
        if (!presentCustomTab(activity, url)) {
            activity.startActivity(alternativeIntent);
        }
    }

}
