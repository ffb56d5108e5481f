/*
 * Checks the app's other screens, each built on its own: home links, the in-app web view, contact,
 * settings, language choice, licences, the terms menu and the data-request emails. Tests that need
 * an account call signIn first; the rest run signed out. Started activities are read from the
 * Robolectric shadow instead of being launched, so each test checks the intent an action sends,
 * and builds the next screen from that intent when it needs it.
 */
package lu.bribevan.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import citizenservice.CitizenService;
import lu.bribevan.validator.app.activity.CGUMenuActivity;
import lu.bribevan.validator.app.activity.CNSCGUContentActivity;
import lu.bribevan.validator.app.activity.ContactActivity;
import lu.bribevan.validator.app.activity.EsanteCGUContentActivity;
import lu.bribevan.validator.app.activity.LanguageSelectActivity;
import lu.bribevan.validator.app.activity.LicenseViewActivity;
import lu.bribevan.validator.app.activity.MainActivity;
import lu.bribevan.validator.app.activity.SettingsActivity;
import lu.bribevan.validator.app.activity.WebViewActivity;
import lu.bribevan.validator.service.account.AccountService;

@RunWith(RobolectricTestRunner.class)
public class PagesTest extends AppHost {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void homeLinksOpenInACustomTabOrElseInTheAppsWebView() {
        // With no browser installed, a home link falls back to WebViewActivity with the address as
        // an extra.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_menu_website).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(main.getString(R.string.url_website), page.getStringExtra(WebViewActivity.EXTRA_WEB_URL));

        // A made-up activity with a default https VIEW filter gives the intent a browser to
        // resolve to.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addDataScheme("https");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(browser, https);
        main.findViewById(R.id.main_menu_faq).performClick();
        Intent tab = shadowOf(main).getNextStartedActivity();
        assertEquals("org.example.browser", tab.getPackage());
        assertEquals(main.getString(R.string.url_faq), tab.getDataString());
        // Once a browser exists, the link goes to it as a Custom Tab: the package is set to that
        // browser, and the session extra of the androidx browser library marks it as a tab.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
    }

    @Test
    public void webViewShowsItsHeaderAndStepsBackThroughItsHistory() {
        String url = "https://www.example.com/locations";
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, new Intent(app(), WebViewActivity.class)
                .putExtra(WebViewActivity.EXTRA_WEB_URL, url)).setup().get();
        // With no title extra, the header shows the address's host and hides the subtitle.
        assertEquals("www.example.com", text(web, R.id.urltext));
        assertEquals(View.GONE, web.findViewById(R.id.subtitle).getVisibility());
        assertEquals(View.VISIBLE, web.findViewById(R.id.progress).getVisibility());
        WebView view = web.findViewById(R.id.webview);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        // The progress bar stays visible until the client is told that the page finished, and then
        // turns INVISIBLE rather than GONE.
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        assertEquals(View.INVISIBLE, web.findViewById(R.id.progress).getVisibility());

        view.loadUrl("https://www.example.com/locations/north");
        shadowOf(view).setCanGoBack(true);
        // Back steps through the web view's history while it can go back; only when it can't does
        // the activity finish.
        web.onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(web.isFinishing());
        shadowOf(view).setCanGoBack(false);
        web.onBackPressed();
        assertTrue(web.isFinishing());

        // Title and subtitle extras replace the host in the header.
        WebViewActivity titled = Robolectric.buildActivity(WebViewActivity.class, new Intent(app(), WebViewActivity.class)
                .putExtra(WebViewActivity.EXTRA_WEB_URL, url).putExtra(WebViewActivity.EXTRA_WEB_TITLE, "Nos agences")
                .putExtra(WebViewActivity.EXTRA_WEB_SUBTITLE, "Luxembourg")).setup().get();
        assertEquals("Nos agences", text(titled, R.id.urltext));
        assertEquals("Luxembourg", text(titled, R.id.subtitle));
        titled.findViewById(R.id.close).performClick();
        assertTrue(titled.isFinishing());
    }

    @Test
    public void contactDialsItsNumbersAndOpensItsForms() {
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class).setup().get();
        contact.findViewById(R.id.phone_contact).performClick();
        // Each phone row starts an intent with a tel URI for its number, and each online row opens
        // the in-app web view at its form's address.
        assertEquals(Uri.parse("tel://+35200000001"), shadowOf(contact).getNextStartedActivity().getData());
        contact.findViewById(R.id.phone_contact_esante).performClick();
        assertEquals(Uri.parse("tel://+35200000002"), shadowOf(contact).getNextStartedActivity().getData());
        contact.findViewById(R.id.online_contact).performClick();
        assertEquals(contact.getString(R.string.url_contact_form), shadowOf(contact).getNextStartedActivity().getStringExtra(WebViewActivity.EXTRA_WEB_URL));
        contact.findViewById(R.id.web_contact_esante).performClick();
        assertEquals(contact.getString(R.string.url_contact_esante), shadowOf(contact).getNextStartedActivity().getStringExtra(WebViewActivity.EXTRA_WEB_URL));
    }

    @Test
    public void settingsShowTheVersionAndTheAccountRowsOnlyToTheSignedIn() throws Exception {
        SettingsActivity anonymous = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Signed out, the version line is shown, but the personal-data and terms rows are GONE.
        assertEquals("Validateur CNS, 1.2.2 (28)", text(anonymous, R.id.version));
        assertEquals(View.GONE, anonymous.findViewById(R.id.personal_data).getVisibility());
        assertEquals(View.GONE, anonymous.findViewById(R.id.terms_conditions).getVisibility());

        signIn();
        // A new activity is built after signing in, and it shows the personal-data row; its terms
        // row opens CGUMenuActivity.
        SettingsActivity signedIn = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, signedIn.findViewById(R.id.personal_data).getVisibility());
        signedIn.findViewById(R.id.terms_conditions).performClick();
        assertEquals(CGUMenuActivity.class.getName(), shadowOf(signedIn).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void choosingALanguageRestartsHomeInIt() {
        LanguageSelectActivity select = Robolectric.buildActivity(LanguageSelectActivity.class).setup().get();
        ListView list = select.findViewById(R.id.list);
        // Two languages are listed, French first and checked as the current one, with the other
        // row's check INVISIBLE.
        assertEquals(2, list.getAdapter().getCount());
        View french = list.getAdapter().getView(0, null, list);
        assertEquals("Français", ((TextView) french.findViewById(R.id.lang_name)).getText().toString());
        assertEquals(View.VISIBLE, french.findViewById(R.id.check).getVisibility());
        assertEquals(View.INVISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.check).getVisibility());

        // Tapping the second row and then confirming finishes the picker and starts MainActivity.
        tap(list.getChildAt(1));
        select.findViewById(R.id.set_language).performClick();
        assertTrue(select.isFinishing());
        Intent home = shadowOf(select).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        // The home screen built from that intent shows its labels in English.
        assertEquals("My invoices", text(main, R.id.invoices));
        // A new picker built afterwards still lists English in the second row.
        assertEquals("English", ((TextView) Robolectric.buildActivity(LanguageSelectActivity.class).setup().get()
                .<ListView>findViewById(R.id.list).getAdapter().getView(1, null, list).findViewById(R.id.lang_name)).getText().toString());
    }

    @Test
    public void licencesListTheBundledOnesAndShowEachAsAPage() throws Exception {
        LicenseViewActivity licences = Robolectric.buildActivity(LicenseViewActivity.class).setup().get();
        // The adapter is set only once the licences have loaded in the background, so the test
        // waits until it exists.
        await(() -> ((ListView) licences.findViewById(R.id.list)).getAdapter() != null);
        ListView list = licences.findViewById(R.id.list);
        assertEquals(5, list.getAdapter().getCount());
        View okhttp = list.getAdapter().getView(2, null, list);
        assertEquals("OkHttp", ((TextView) okhttp.findViewById(R.id.license_name)).getText().toString());
        // Tapping the third of the five rows opens the web view titled with that licence, pointing
        // at a generated HTML file that holds the licence text inside section and paragraph tags.
        tap(list.getChildAt(2));
        await(() -> shadowOf(licences).peekNextStartedActivity() != null);
        Intent page = shadowOf(licences).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("OkHttp", page.getStringExtra(WebViewActivity.EXTRA_WEB_TITLE));
        String html = new String(Files.readAllBytes(new File(URI.create(page.getStringExtra(WebViewActivity.EXTRA_WEB_URL))).toPath()));
        assertTrue(html.contains("<section><p>") && html.contains("Apache License"));
    }

    @Test
    public void termsMenuShowsTheAcceptanceAndOpensBothTermsViewOnly() throws Exception {
        signIn();
        AccountService accounts = AccountService.getInstance();
        // The latest CNS terms are accepted through the service, so the menu has an acceptance
        // date to show.
        accounts.acceptCNSCustomerTerms(accounts.requestLatestCnsCGU(CitizenService.CITIZEN_SSN));
        CGUMenuActivity menu = Robolectric.buildActivity(CGUMenuActivity.class).setup().get();
        // The menu fills the date line after a background load, so the test waits for the text.
        await(() -> text(menu, R.id.cns_accept_date).startsWith("Conditions CNS acceptées le "));

        menu.findViewById(R.id.cns_terms).performClick();
        await(() -> shadowOf(menu).peekNextStartedActivity() != null);
        Intent cns = shadowOf(menu).getNextStartedActivity();
        assertEquals(CNSCGUContentActivity.class.getName(), cns.getComponent().getClassName());
        // Opened from the menu, each terms page hides its accept button, making it view-only.
        assertEquals(View.INVISIBLE, Robolectric.buildActivity(CNSCGUContentActivity.class, cns).setup().get()
                .findViewById(R.id.accept).getVisibility());

        menu.findViewById(R.id.esante_terms).performClick();
        await(() -> shadowOf(menu).peekNextStartedActivity() != null);
        Intent esante = shadowOf(menu).getNextStartedActivity();
        assertEquals(EsanteCGUContentActivity.class.getName(), esante.getComponent().getClassName());
        assertEquals(View.INVISIBLE, Robolectric.buildActivity(EsanteCGUContentActivity.class, esante).setup().get()
                .findViewById(R.id.accept).getVisibility());
    }

    @Test
    public void dataRequestsOpenAnEmailChooserWithTheMatricule() throws Exception {
        signIn();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.personal_data).performClick();
        // The row opens a chooser that wraps the mailto intent.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:privacy@example.com", mail.getDataString());
        assertEquals(settings.getString(R.string.gestion_de_mes_donnees_personnelles), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body starts with the matricule line followed by a newline, while the deletion mail
        // below holds only that line.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Matricule : " + CitizenService.CITIZEN_SSN + "\n"));

        settings.findViewById(R.id.delete_account).performClick();
        Intent deletion = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:helpdesk@example.com", deletion.getDataString());
        assertEquals("Matricule : " + CitizenService.CITIZEN_SSN, deletion.getStringExtra(Intent.EXTRA_TEXT));

        // Once no activity can handle the chooser, the click shows the internal error banner.
        shadowOf(app()).checkActivities(true);
        settings.findViewById(R.id.delete_account).performClick();
        assertTrue(banners(settings).contains(settings.getString(R.string.an_internal_error_occurred)));
    }
}
