/*
 * Drives the fee-note list screen and the document pages against the citizen service that AppHost
 * starts, with the seeded citizen signed in before each test. Each screen is built through
 * documents(), which waits for the pull-to-refresh spinner to stop so that the first load has
 * ended before anything is read. The rows, texts and banners are read from views that are really
 * laid out. The shared controller keeps the latest list activity, so a test can pause and resume
 * it to make the screen reload. The tests cover the filters, token expiry, auto-submit, opening,
 * sending and sharing documents, and the outside link.
 */
package lu.bribevan.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import citizenservice.CitizenService;
import lu.bribevan.validator.app.activity.DocumentContentActivity;
import lu.bribevan.validator.app.activity.DocumentsActivity;
import lu.bribevan.validator.app.activity.WebViewActivity;
import lu.bribevan.validator.app.adapter.DocumentsAdapter;
import lu.bribevan.validator.service.CNSServiceException;
import lu.bribevan.validator.service.account.AccountService;
import lu.bribevan.validator.service.document.AutoSubmitState;
import lu.bribevan.validator.service.document.Document;
import lu.bribevan.validator.service.document.DocumentService;
import lu.bribevan.validator.view.SectionSelector;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest extends AppHost {

    /**
     * Indexes given to SectionSelector.setSelectedIndex. The first test shows their meaning
     * through the list hint each one brings up: 0 shows not-transmitted notes, 1 transmitted ones
     * and 2 all of them.
     */
    private static final int NOT_TRANSMITTED = 0;
    private static final int TRANSMITTED = 1;
    private static final int ALL = 2;

    @Before
    public void signedIn() throws Exception {
        signIn();
    }

    /**
     * Each call to documents() replaces this, so pause().resume() always acts on the screen that
     * was built last.
     */
    private ActivityController<DocumentsActivity> controller;

    private DocumentsActivity documents() {
        controller = Robolectric.buildActivity(DocumentsActivity.class).setup();
        DocumentsActivity screen = controller.get();
        // setup() takes the activity through create, start and resume; the load then runs in the
        // background, and the spinner going off marks its end.
        await(() -> !((SwipeRefreshLayout) screen.findViewById(R.id.swiperefresh)).isRefreshing());
        return screen;
    }

    private static ListView list(Activity screen) {
        return screen.findViewById(R.id.list);
    }

    /** The rows the list shows, as "date | practitioner | amount | status". */
    private static String rows(Activity screen) {
        // Each row is built through the adapter's getView with no view to reuse, so rows scrolled
        // off screen are listed too.
        ListView list = list(screen);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // " | send" is added only when the row's send button is visible, so a not-transmitted
            // row ends with "| send" and a transmitted row does not.
            rows.append(text(row, R.id.date)).append(" | ").append(text(row, R.id.title)).append(" | ")
                    .append(text(row, R.id.amount)).append(" | ").append(text(row, R.id.status))
                    .append(row.findViewById(R.id.send).getVisibility() == View.VISIBLE ? " | send" : "").append('\n');
        }
        return rows.toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * The tests read the list right after this call without awaiting, so the change of section
     * shows at once.
     */
    private static void filter(Activity screen, int index) {
        ((SectionSelector) screen.findViewById(R.id.selector)).setSelectedIndex(index);
    }

    @Test
    public void listShowsPaidFeeNotesNewestFirstUnderEachFilter() {
        DocumentsActivity screen = documents();
        assertEquals(screen.getString(R.string.documents_non_transmis_a_ma_caisse_de_maladie), text(screen.getWindow().getDecorView(), R.id.list_hint));
        // By default the list shows the two not-transmitted notes, newest first, each with its
        // send button, with amounts and dates in French format.
        assertEquals("1 déc. 2026 | Docteur Lea Schmit | 38,50€ | Non transmis | send\n"
                + "20 nov. 2026 | Docteur Anne Weber | 57,00€ | Non transmis | send\n", rows(screen));

        filter(screen, TRANSMITTED);
        assertEquals(screen.getString(R.string.documents_transmis_a_ma_caisse_de_maladie), text(screen.getWindow().getDecorView(), R.id.list_hint));
        assertEquals("2 oct. 2026 | Docteur Paul Muller | 123,40€ | Transmis le 5 oct. 2026\n", rows(screen));

        filter(screen, ALL);
        assertEquals(screen.getString(R.string.my_documents), text(screen.getWindow().getDecorView(), R.id.list_hint));
        // The third section holds both groups: 2 not transmitted plus 1 transmitted gives 3.
        assertEquals(3, list(screen).getAdapter().getCount());
    }

    @Test
    public void pullToRefreshReloadsAndAnExpiredTokenIsRefreshed() throws Exception {
        DocumentsActivity screen = documents();
        // The token is taken before the expiry, so the await below can tell when a new one has
        // replaced it.
        String expired = AccountService.getInstance().currentAccount().getAccessToken();
        service.expireTokens(CitizenService.CITIZEN_SSN);
        // The document is taken before the refresh, while the adapter still holds the first load.
        Document sentElsewhere = ((DocumentsAdapter) list(screen).getAdapter()).getDocument(0);
        // The listener is read from the private field and called directly, which runs the same
        // reload as a pull gesture.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(screen.findViewById(R.id.swiperefresh), "mListener");
        refresh.onRefresh();
        await(() -> !expired.equals(AccountService.getInstance().currentAccount().getAccessToken()));
        await(() -> !((SwipeRefreshLayout) screen.findViewById(R.id.swiperefresh)).isRefreshing());
        // The refresh with the new token returns the same two notes, and no banner means the
        // expiry caused no error on screen.
        assertEquals(2, list(screen).getAdapter().getCount());
        assertTrue(banners(screen).isEmpty());
        // Sending through the service, not the screen, acts as a send made elsewhere; the next
        // refresh must drop that note, leaving 1.
        DocumentService.getInstance().submitDocument(sentElsewhere);
        refresh.onRefresh();
        await(() -> list(screen).getAdapter().getCount() == 1);
    }

    @Test
    public void aRetryAfterTheTokenRefreshThatFailsAgainIsAnError() throws Exception {
        // Builds a document and an auto-submit state from hand-written JSON, so each request
        // refers to something the service does not hold.
        Document gone = new Document(new JSONObject().put("externalId", "MH-GONE")
                .put("physicalDocuments", new JSONArray().put(new JSONObject().put("externalId", "PDF-MH-GONE")))
                .put("sharingInformations", new JSONArray().put(new JSONObject().put("thirdPartyEntity",
                        new JSONObject().put("externalId", CitizenService.CNS_ID).put("entityType", "CNS")))));
        AutoSubmitState noTypes = new AutoSubmitState(new JSONObject().put("thirdPartyEntity",
                new JSONObject().put("externalId", CitizenService.CNS_ID)).put("availableDocumentTypes", new JSONObject()));
        DocumentService documents = DocumentService.getInstance();
        for (ThrowingRunnable call : new ThrowingRunnable[]{() -> documents.submitDocument(gone),
                () -> documents.requestDocumentContent(gone), () -> documents.putAutoSubmitState(noTypes)}) {
            // The tokens expire before every call, so each request first fails on its token, the
            // app refreshes it and retries, and the retry failing again must surface as
            // CNSServiceException.
            service.expireTokens(CitizenService.CITIZEN_SSN);
            assertThrows(CNSServiceException.class, call);
        }
        // Content files are named externalId_physicalId, as the page names in the opening test
        // show, so a failed content request leaves no such file behind.
        assertFalse(new File(app().getFilesDir(), "MH-GONE_PDF-MH-GONE").exists());
    }

    @Test
    public void aDocumentWithoutSharingInformationsHasNoThirdParty() throws Exception {
        Document document = new Document(new JSONObject().put("externalId", "MH-2001"));
        // With no sharingInformations, the third-party name and ID come back as empty strings, not
        // null.
        assertEquals("", document.getThirdPartyName());
        assertEquals("", document.getThirdPartyID());
    }

    @Test
    public void aFailingLoadShowsTheErrorBanner() throws Exception {
        // The service stops before the screen is built, so its first load fails.
        service.stop();
        controller = Robolectric.buildActivity(DocumentsActivity.class).setup();
        DocumentsActivity screen = controller.get();
        await(() -> banners(screen).contains(screen.getString(R.string.an_internal_error_occurred)));
        assertEquals(0, list(screen).getAdapter().getCount());
        // A new service is started because stopHost stops the one held in the service field after
        // the test.
        service = CitizenService.start();
    }

    @Test
    public void autoSubmitShowsTheServiceFlagAndSendsEachToggle() {
        DocumentsActivity screen = documents();
        SwitchCompat autoSubmit = screen.findViewById(R.id.autosubmit);
        // Signed in with the seeded data, auto-submit starts off, and loading the screen shows no
        // banner.
        assertFalse(autoSubmit.isChecked());
        assertTrue(banners(screen).isEmpty());

        autoSubmit.performClick();
        await(() -> banners(screen).contains(screen.getString(R.string.les_documents_seront_dorenavant_envoyes_automatiquement_a_votre_caisse)));

        // A new screen reads the flag again from the service, so a checked switch here shows that
        // the toggle was stored there and not only in the view.
        DocumentsActivity again = documents();
        assertTrue(((SwitchCompat) again.findViewById(R.id.autosubmit)).isChecked());
        assertTrue(banners(again).isEmpty());
        ((SwitchCompat) again.findViewById(R.id.autosubmit)).performClick();
        await(() -> banners(again).contains(again.getString(R.string.les_documents_ne_seront_plus_envoyes_automatiquement_a_votre_caisse)));
        // A third screen loads the flag once more, proving the second toggle was sent as well.
        assertFalse(((SwitchCompat) documents().findViewById(R.id.autosubmit)).isChecked());
    }

    private Intent open(DocumentsActivity screen, int position) {
        ListView list = list(screen);
        // Idling first lets the list lay out its rows so that a child view exists to tap.
        shadowOf(Looper.getMainLooper()).idle();
        // ListView children are only the visible rows, so the adapter position is moved by the
        // first visible position to find the child; position 0 with no scroll is child 0.
        tap(list.getChildAt(position - list.getFirstVisiblePosition()));
        // The activity starts after work that may run in the background, so the test waits until
        // one is queued; getNextStartedActivity then takes it off the queue.
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void openingADocumentShowsItsPagesAndClosingReloadsTheList() throws Exception {
        DocumentsActivity screen = documents();
        Intent content = open(screen, 0);
        assertEquals(DocumentContentActivity.class.getName(), content.getComponent().getClassName());
        // The content intent carries a file URL to generated HTML holding one JPEG per page; this
        // note has two pages, p0 and p1, and no p2.
        String html = new String(Files.readAllBytes(new File(URI.create(content.getStringExtra(WebViewActivity.EXTRA_WEB_URL))).toPath()));
        assertTrue(html.contains("MH-1003_PDF-MH-1003_p0.jpeg") && html.contains("MH-1003_PDF-MH-1003_p1.jpeg"));
        assertFalse(html.contains("_p2.jpeg"));

        DocumentContentActivity page = Robolectric.buildActivity(DocumentContentActivity.class, content).setup().get();
        assertEquals("Docteur Lea Schmit", text(page.getWindow().getDecorView(), R.id.urltext));
        assertEquals("1 déc. 2026", text(page.getWindow().getDecorView(), R.id.subtitle));
        // The submit button names the third party from the document's sharing information.
        assertEquals("Envoyer à " + CitizenService.CNS_NAME, text(page.getWindow().getDecorView(), R.id.submit));
        page.findViewById(R.id.close).performClick();
        assertTrue(page.isFinishing());

        // The second row is taken before switching section, because the adapter then holds only
        // transmitted rows.
        Document other = ((DocumentsAdapter) list(screen).getAdapter()).getDocument(1);
        filter(screen, TRANSMITTED);
        Intent transmitted = open(screen, 0);
        // A transmitted note opens in the plain web view, not in the content page with its submit
        // button.
        assertEquals(WebViewActivity.class.getName(), transmitted.getComponent().getClassName());

        DocumentService.getInstance().submitDocument(other);
        // Even a cancelled return followed by resume reloads the list; the transmitted section
        // then holds the original note plus the one just sent, 2 in all.
        shadowOf(screen).receiveResult(transmitted, Activity.RESULT_CANCELED, null);
        controller.pause().resume();
        await(() -> list(screen).getAdapter().getCount() == 2);
    }

    @Test
    public void sendingFromARowMovesTheDocumentToTransmitted() {
        DocumentsActivity screen = documents();
        ListView list = list(screen);
        // The tap goes into the row's send button inside the list, as a finger would, and brings
        // up a confirmation dialog.
        tap(list.getChildAt(1).findViewById(R.id.send));
        View dialog = screen.getCurrentDialog().getDialog().getWindow().getDecorView();
        // The dialog writes the amount with a space before the euro sign, unlike the list row.
        assertEquals("Confirmez-vous l'envoi du document Docteur Anne Weber du 20 nov. 2026 d'un montant total de 57,00 € à "
                + CitizenService.CNS_NAME + " ?", text(dialog, R.id.confirm_dialog_message));
        dialog.findViewById(R.id.confirm_dialog_positive).performClick();
        // After confirming, the banner appears and the note leaves the not-transmitted section,
        // dropping it from 2 to 1.
        await(() -> banners(screen).contains(screen.getString(R.string.document_sent)) && list(screen).getAdapter().getCount() == 1);
        filter(screen, TRANSMITTED);
        assertTrue(rows(screen).contains("Docteur Anne Weber"));
    }

    @Test
    public void sendingFromTheDocumentReturnsToTheListWithTheMessage() {
        DocumentsActivity screen = documents();
        Intent content = open(screen, 0);
        DocumentContentActivity page = Robolectric.buildActivity(DocumentContentActivity.class, content).setup().get();
        page.findViewById(R.id.submit).performClick();
        // Idling lets the confirmation dialog show before its button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        page.getCurrentDialog().getDialog().findViewById(R.id.confirm_dialog_positive).performClick();
        await(page::isFinishing);
        // Once the send succeeds, the page finishes with RESULT_OK; its result is then fed back to
        // the list screen, which must show the sent banner on resume.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

        shadowOf(screen).receiveResult(content, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        controller.pause().resume();
        await(() -> banners(screen).contains(screen.getString(R.string.document_sent)) && list(screen).getAdapter().getCount() == 1);
    }

    @Test
    public void sharingOpensThePdfThroughTheAppsProvider() throws Exception {
        DocumentsActivity screen = documents();
        Intent content = open(screen, 0);
        DocumentContentActivity page = Robolectric.buildActivity(DocumentContentActivity.class, content).setup().get();
        page.findViewById(R.id.share).performClick();
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri uri = view.getData();
        assertEquals("content", uri.getScheme());
        // The PDF is shared as a content URI from the app's own provider, and the read grant flag
        // lets the viewing app open it.
        assertEquals("lu.bribevan.validator.app.provider.DocumentPDFProvider", uri.getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        byte[] pdf = app().getContentResolver().openInputStream(uri).readAllBytes();
        // ISO-8859-1 turns each byte into one character, so the start of the file can be compared
        // with the PDF header byte for byte.
        assertTrue(new String(pdf, "ISO-8859-1").startsWith("%PDF-"));

        // With activity checks on, Robolectric throws when no activity can handle an intent, so
        // the second share must end in the error banner instead of a crash.
        shadowOf(app()).checkActivities(true);
        page.findViewById(R.id.share).performClick();
        assertTrue(banners(page).contains(page.getString(R.string.an_internal_error_occurred)));
    }

    @Test
    public void myGuichetOpensTheAddressForWhetherTheAppIsInstalled() {
        DocumentsActivity screen = documents();
        screen.findViewById(R.id.myguichet_app).performClick();
        // Without the package installed, the link opens the address for a missing app.
        assertEquals(screen.getString(R.string._url_guichet_lu_app_not_installed), shadowOf(screen).getNextStartedActivity().getDataString());

        PackageInfo myGuichet = new PackageInfo();
        myGuichet.packageName = "lu.etat.fp.gun.android";
        // Installing a package of that name makes the same click open the address for an installed
        // app.
        shadowOf(app().getPackageManager()).installPackage(myGuichet);
        screen.findViewById(R.id.myguichet_app).performClick();
        assertEquals(screen.getString(R.string._url_guichet_lu_app_installed), shadowOf(screen).getNextStartedActivity().getDataString());

        // Once no activity can handle the link, the click shows the internal error banner.
        shadowOf(app()).checkActivities(true);
        screen.findViewById(R.id.myguichet_app).performClick();
        assertTrue(banners(screen).contains(screen.getString(R.string.an_internal_error_occurred)));
    }
}
