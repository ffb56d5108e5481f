/*
 * Builds the settings screen: it shows the app name and version, opens the language, license and
 * terms screens, and sends two prefilled emails, one for personal data management and one for
 * account deletion. All wiring happens in onCreate, after super.onCreate. The presence of a user
 * account is read from AccountService once, to hide the account-only rows. It is read again at
 * each email click, to put the account's SSN into the message body.
 */
package lu.bribevan.validator.app.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import lu.bribevan.validator.R;
import lu.bribevan.validator.app.CNSValidatorApp;
import lu.bribevan.validator.lang.util.ObjectUser;
import lu.bribevan.validator.log.CNSLog;
import lu.bribevan.validator.service.account.AccountService;
import lu.bribevan.validator.view.AutoView;

public final class SettingsActivity extends CNSActivity {


    @AutoView
    View    personal_data;
    @AutoView
    View    delete_account;
    @AutoView
    View    terms_conditions;
    @AutoView
    View    language;
    @AutoView
    View    licenses;
    @AutoView
    TextView version;

    /**
     * These rows only make sense with an account. onCreate sets each of them to GONE when
     * currentAccount() is null. A new array is built on each call, so the fields must already be
     * set when it runs.
     */
    View[] getAccountOnlyViews() {
        return new View[]{personal_data,terms_conditions};
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Produces a version line such as "AppName, 2.1.0 (57)". Locale.US keeps the %d version
        // code in plain ASCII digits whatever the device locale is.
        ObjectUser.useNonNull(CNSValidatorApp.getPackageInfo(),packageInfo ->
        version.setText(String.format(Locale.US, "%s, %s (%d)",
                getString(R.string.app_name),
                packageInfo.versionName,
                packageInfo.versionCode)));

        language.setOnClickListener(view ->
            startActivity(new Intent(SettingsActivity.this, LanguageSelectActivity.class)));


        licenses.setOnClickListener(view ->
            startActivity(new Intent(SettingsActivity.this, LicenseViewActivity.class)));


        // Visibility is decided once here. Signing in or out while this screen stays open does not
        // change it until onCreate runs again.
        final int visibility = AccountService.getInstance().currentAccount() != null
                ? View.VISIBLE
                : View.GONE;


        for (final View viewFromList : getAccountOnlyViews()) {
            viewFromList.setVisibility(visibility);
        }

        // The body starts with the matricule headline followed by the SSN, or an empty string when
        // there is no account. It then has one blank label per line for name, first name, email
        // and request subject. The account is read at click time, not at creation.
        personal_data.setOnClickListener(view -> {
            final Intent emailIntent  = new Intent(Intent.ACTION_SENDTO,
                    Uri.parse("mailto:" + getString(R.string.url_privacy_mail)))
                    .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.gestion_de_mes_donnees_personnelles))
                    .putExtra(Intent.EXTRA_TEXT,    getString(R.string.matricule) + getString(R.string.headline_append) + (AccountService.getInstance().currentAccount() != null ? AccountService.getInstance().currentAccount().getSsn() : "") + "\n" +
                            getString(R.string.nom_) +"\n" +
                            getString(R.string.prenom_) +"\n" +
                            getString(R.string.email_)+"\n" +
                            getString(R.string.objet_de_ma_demande_)+"\n");

            final Intent chooserIntent = Intent.createChooser(emailIntent,getString(R.string.gestion_de_mes_donnees_personnelles));

            // If no activity can be started, the ActivityNotFoundException is logged and a generic
            // internal error is shown instead of letting the exception end the activity.
            try {
                startActivity(chooserIntent);
            } catch (ActivityNotFoundException e) {
                CNSLog.e(e);
                super.showErrorMessage(getString(R.string.an_internal_error_occurred));
            }
        });

        // Follows the same pattern as the personal data email, but goes to the helpdesk address
        // and the body holds only the matricule line with the SSN.
        delete_account.setOnClickListener(view -> {
            final Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                    Uri.parse("mailto:" + getString(R.string.url_helpdesk_mail)))
                    .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.delete_account))
                    .putExtra(Intent.EXTRA_TEXT,    getString(R.string.matricule) + getString(R.string.headline_append) + (AccountService.getInstance().currentAccount() != null ? AccountService.getInstance().currentAccount().getSsn() : ""));

            final Intent chooserIntent = Intent.createChooser(emailIntent,getString(R.string.delete_account));

            try {
                startActivity(chooserIntent);
            } catch (ActivityNotFoundException e) {
                CNSLog.e(e);
                super.showErrorMessage(getString(R.string.an_internal_error_occurred));
            }
        });

        terms_conditions.setOnClickListener(view ->
                startActivity(new Intent(this, CGUMenuActivity.class)));

    }
}
