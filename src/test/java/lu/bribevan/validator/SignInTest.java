/*
 * Robolectric tests for an existing citizen's sign-in: the menu routes, the password and code
 * steps, the new terms shown after sign-in, language fallback for the terms, lookup errors, and
 * sign-out. Each test drives screens through clicks and typed text, then checks the intents they
 * start, the banners they show and AccountService's current account. The code step is built by
 * codeStep from a session requested straight from AccountService, so tests can start past the
 * password screen. Results of the terms screen are passed back with receiveResult and acted on
 * once the code screen is paused and resumed.
 */
package lu.bribevan.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import citizenservice.CitizenService;
import lu.bribevan.validator.app.activity.CGUContentActivity;
import lu.bribevan.validator.app.activity.CNSCGUContentActivity;
import lu.bribevan.validator.app.activity.ContactActivity;
import lu.bribevan.validator.app.activity.DocumentsActivity;
import lu.bribevan.validator.app.activity.LoginMenuActivity;
import lu.bribevan.validator.app.activity.LoginPassActivity;
import lu.bribevan.validator.app.activity.MainActivity;
import lu.bribevan.validator.app.activity.OTPActivity;
import lu.bribevan.validator.app.activity.RegisterMatriculeActivity;
import lu.bribevan.validator.app.activity.WebViewActivity;
import lu.bribevan.validator.service.account.AccountService;
import lu.bribevan.validator.service.account.ActivationProcess;
import lu.bribevan.validator.view.PatternAdjustedEditText;
import lu.bribevan.validator.view.SectionSelector;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppHost {

    /**
     * The established citizen fixture, whose matricule is shown in its pattern as 1980 01 01 123
     * 45.
     */
    private static final String SSN = CitizenService.CITIZEN_SSN;

    @Test
    public void invoicesOpenTheSignInMenuUntilSomeoneIsSignedIn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.invoices).performClick();
        // Before sign-in, invoices lead to the sign-in menu; after signIn the same button opens
        // the documents list.
        assertEquals(LoginMenuActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        signIn();
        main.findViewById(R.id.invoices).performClick();
        assertEquals(DocumentsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInMenuOffersPasswordQrContactAndHelp() {
        LoginMenuActivity menu = Robolectric.buildActivity(LoginMenuActivity.class).setup().get();
        // The two arrays are read in step: the button at index i must open the screen at index i.
        int[] buttons = {R.id.login_pass, R.id.login_qr, R.id.contact, R.id.i_dont_have_a_qr_code};
        Class<?>[] screens = {LoginPassActivity.class, RegisterMatriculeActivity.class, ContactActivity.class, WebViewActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(menu).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // The help entry is a web view and must also carry the URL for users without a QR
            // code.
            if (screens[i] == WebViewActivity.class) {
                assertEquals(menu.getString(R.string.url_login_no_qr_code), started.getStringExtra(WebViewActivity.EXTRA_WEB_URL));
            }
        }
    }

    @Test
    public void passwordStepChecksItsFieldsThenOpensTheCodeStep() {
        LoginPassActivity pass = Robolectric.buildActivity(LoginPassActivity.class).setup().get();
        // The password screen starts with index 1 of its selector selected.
        assertEquals(1, ((SectionSelector) pass.findViewById(R.id.selector)).getSelectedIndex());

        pass.findViewById(R.id.get_code).performClick();
        // Each missing field is reported in turn: the matricule first, then the password.
        assertTrue(banners(pass).contains(pass.getString(R.string.you_need_to_provide_your_ssn)));

        PatternAdjustedEditText ssn = pass.findViewById(R.id.ssn);
        ssn.setText(SSN);
        // The field reformats the raw matricule into the spaced pattern as it is set.
        assertEquals("1980 01 01 123 45", ssn.getText().toString());
        pass.findViewById(R.id.get_code).performClick();
        assertTrue(banners(pass).contains(pass.getString(R.string.you_need_to_provide_a_password)));

        EditText password = pass.findViewById(R.id.pass);
        password.setText("wrong");
        pass.findViewById(R.id.get_code).performClick();
        await(() -> banners(pass).contains("The matricule or the password is wrong"));
        // A wrong password leaves the user on this screen with the service's error text.
        assertNull(shadowOf(pass).getNextStartedActivity());

        password.setText(CitizenService.CITIZEN_PASSWORD);
        // The keyboard's Go action submits the form just as the button does.
        password.onEditorAction(EditorInfo.IME_ACTION_GO);
        await(() -> shadowOf(pass).peekNextStartedActivity() != null);
        Intent otp = shadowOf(pass).getNextStartedActivity();
        assertEquals(OTPActivity.class.getName(), otp.getComponent().getClassName());
        assertEquals("SMS", otp.getStringExtra(OTPActivity.EXTRA_OTP_METHOD));
        assertEquals(SSN, otp.getStringExtra(OTPActivity.EXTRA_SSN));
        // The code step receives the method, the matricule and the session returned by the
        // service, and a code has been issued.
        assertNotNull(otp.getStringExtra(OTPActivity.EXTRA_OTP_SESSION));
        assertNotNull(service.lastCode(SSN));
    }

    private ActivityController<OTPActivity> codeStep(AccountService.OtpMethod method) throws Exception {
        // Asks the service for a session with the chosen delivery method, then builds the code
        // step with the extras the password step would pass.
        String session = AccountService.getInstance().requestOtpSession(SSN, CitizenService.CITIZEN_PASSWORD, method);
        return Robolectric.buildActivity(OTPActivity.class, new Intent(app(), OTPActivity.class)
                .putExtra(OTPActivity.EXTRA_SSN, SSN)
                .putExtra(OTPActivity.EXTRA_OTP_METHOD, method.name())
                .putExtra(OTPActivity.EXTRA_OTP_SESSION, session)
                .putExtra(OTPActivity.EXTRA_PASS, CitizenService.CITIZEN_PASSWORD)).setup();
    }

    @Test
    public void codeStepSignsInAndHasTheNewTermsAcceptedBeforeGoingHome() throws Exception {
        ActivityController<OTPActivity> controller = codeStep(AccountService.OtpMethod.MAIL);
        OTPActivity otp = controller.get();
        // The title follows the method given, here email.
        assertEquals(otp.getString(R.string.email_code), ((TextView) otp.findViewById(R.id.title)).getText().toString());
        otp.findViewById(R.id.login).performClick();
        assertTrue(banners(otp).contains(otp.getString(R.string.please_enter_your_code_received_by_email_in_the_field_below)));

        String firstCode = service.lastCode(SSN);
        otp.findViewById(R.id.resent_otp_code).performClick();
        await(() -> banners(otp).contains(otp.getString(R.string.a_new_otp_code_has_been_sent_to_your_mobile_phone)));
        // Resending replaces the code, so the one read back afterwards must differ from the first.
        assertNotEquals(firstCode, service.lastCode(SSN));

        ((EditText) otp.findViewById(R.id.otp)).setText(service.lastCode(SSN));
        otp.findViewById(R.id.login).performClick();
        await(() -> shadowOf(otp).peekNextStartedActivity() != null);
        // A valid code signs the citizen in before any terms are shown.
        assertEquals(SSN, AccountService.getInstance().currentAccount().getSsn());

        Intent termsIntent = shadowOf(otp).getNextStartedActivity();
        assertEquals(CNSCGUContentActivity.class.getName(), termsIntent.getComponent().getClassName());
        // The service offers terms version 4, which this citizen has not yet accepted, so they
        // open before home does.
        assertEquals(4, new JSONObject(termsIntent.getStringExtra(CGUContentActivity.EXTRA_CUSTOMER_TERMS)).getInt("customerTermVersionId"));
        assertTrue(termsIntent.getStringExtra(WebViewActivity.EXTRA_WEB_SUBTITLE).startsWith("Version 4 du "));
        String html = new String(java.nio.file.Files.readAllBytes(new java.io.File(java.net.URI.create(termsIntent.getStringExtra(WebViewActivity.EXTRA_WEB_URL))).toPath()));
        assertTrue(html.contains("Version 1.4") && html.contains("charset=windows-utf8"));

        CNSCGUContentActivity terms = Robolectric.buildActivity(CNSCGUContentActivity.class, termsIntent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TextView title = terms.findViewById(R.id.urltext);
        // The title's laid-out text must fit inside the view's inner height, and the view must sit
        // within its parent, so nothing is clipped.
        assertTrue(title.getLayout().getHeight() <= title.getHeight() - title.getTotalPaddingTop() - title.getTotalPaddingBottom());
        assertTrue(title.getTop() >= 0 && title.getBottom() <= ((View) title.getParent()).getHeight());
        terms.findViewById(R.id.accept).performClick();
        await(terms::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());

        shadowOf(otp).receiveResult(termsIntent, Activity.RESULT_OK, new Intent());
        // The code screen handles the result only after it is paused and resumed, so the
        // controller cycles it before checking for home.
        controller.pause().resume();
        Intent home = shadowOf(otp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(otp.isFinishing());

        // Now accepted: the next sign-in goes straight home.
        OTPActivity again = codeStep(AccountService.OtpMethod.SMS).get();
        ((EditText) again.findViewById(R.id.otp)).setText(service.lastCode(SSN));
        again.findViewById(R.id.login).performClick();
        await(again::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closingTheTermsSignsOutAndLeaves() throws Exception {
        ActivityController<OTPActivity> controller = codeStep(AccountService.OtpMethod.SMS);
        OTPActivity otp = controller.get();
        assertEquals(otp.getString(R.string.sms_code), ((TextView) otp.findViewById(R.id.title)).getText().toString());
        ((EditText) otp.findViewById(R.id.otp)).setText(service.lastCode(SSN));
        otp.findViewById(R.id.login).performClick();
        await(() -> shadowOf(otp).peekNextStartedActivity() != null);
        Intent termsIntent = shadowOf(otp).getNextStartedActivity();

        CNSCGUContentActivity terms = Robolectric.buildActivity(CNSCGUContentActivity.class, termsIntent).setup().get();
        // Closing instead of accepting finishes the terms with RESULT_CANCELED.
        terms.findViewById(R.id.close).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(terms).getResultCode());

        // A cancelled result with no data makes the code screen sign the citizen out and close.
        shadowOf(otp).receiveResult(termsIntent, Activity.RESULT_CANCELED, null);
        controller.pause().resume();
        await(otp::isFinishing);
        assertNull(AccountService.getInstance().currentAccount());
    }

    @Test
    public void codeStepWithoutItsExtrasFinishesCancelled() {
        // Without its extras the code step cannot proceed, so it finishes at once with
        // RESULT_CANCELED.
        OTPActivity otp = Robolectric.buildActivity(OTPActivity.class).setup().get();
        assertTrue(otp.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(otp).getResultCode());
    }

    private Intent termsShownOnResume() {
        // A freshly built home screen checks the signed-in citizen's terms as it resumes; this
        // waits for the terms screen it starts.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void homeAsksForUnacceptedTermsOnResume() throws Exception {
        signIn();
        Intent terms = termsShownOnResume();
        assertEquals(CNSCGUContentActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals(4, new JSONObject(terms.getStringExtra(CGUContentActivity.EXTRA_CUSTOMER_TERMS)).getInt("customerTermVersionId"));
    }

    @Test
    public void termsLookupFallsBackToFrenchForALanguageItLacks() throws Exception {
        // Stores English as the user's locale in the uprefs preferences before home checks the
        // terms.
        app().getSharedPreferences("uprefs", 0).edit().putString("userLocale", "en").commit();
        signIn();
        Intent terms = termsShownOnResume();
        // No English version exists, so the French terms are returned while the subtitle is still
        // written in English.
        assertEquals("fr", new JSONObject(terms.getStringExtra(CGUContentActivity.EXTRA_CUSTOMER_TERMS)).getString("language"));
        assertTrue(terms.getStringExtra(WebViewActivity.EXTRA_WEB_SUBTITLE).startsWith("Version 4 of "));
    }

    @Test
    public void termsLookupErrorIsShown() throws Exception {
        signIn();
        // With the service stopped, the terms lookup fails and home shows an internal error banner
        // instead of opening anything.
        service.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> banners(main).contains(main.getString(R.string.an_internal_error_occurred)));
        assertNull(shadowOf(main).getNextStartedActivity());
        // Starts a new service and reassigns the field so it points at a running instance again.
        service = CitizenService.start();
    }

    @Test
    public void signOutKeepsAPendingActivation() throws Exception {
        signIn();
        // Saves a minimal pending activation for the newcomer next to the signed-in account.
        AccountService.getInstance().saveActivationProcess(new ActivationProcess(new JSONObject()
                .put("accountActivationProcessId", "A-1").put("ssn", CitizenService.NEWCOMER_SSN)));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.logout).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The first logout tap is followed by a recreate, after which no dialog is shown and
        // logout is still visible.
        controller.recreate();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        MainActivity main = controller.get();
        assertNull(main.getCurrentDialog());
        assertEquals(View.VISIBLE, main.findViewById(R.id.logout).getVisibility());
        main.findViewById(R.id.logout).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View dialog = main.getCurrentDialog().getDialog().getWindow().getDecorView();
        // The confirmation dialog must be wider than half the screen, with the title and both
        // answers each on one line and the negative answer not drawn in white.
        assertTrue(dialog.getWidth() > main.getWindow().getDecorView().getWidth() / 2);
        for (int answer : new int[]{R.id.confirm_dialog_title, R.id.confirm_dialog_negative, R.id.confirm_dialog_positive}) {
            assertEquals(1, ((TextView) dialog.findViewById(answer)).getLineCount());
        }
        assertNotEquals(android.graphics.Color.WHITE, ((TextView) dialog.findViewById(R.id.confirm_dialog_negative)).getCurrentTextColor());
        main.getCurrentDialog().getDialog().findViewById(R.id.confirm_dialog_positive).performClick();
        await(() -> banners(main).contains(main.getString(R.string.you_have_been_logged_out)));
        assertNull(AccountService.getInstance().currentAccount());
        // Signing out clears the account but keeps the newcomer's pending activation.
        assertEquals(CitizenService.NEWCOMER_SSN, AccountService.getInstance().currentActivation().getSsn());
        // Two seconds later the logout button is gone.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(View.GONE, main.findViewById(R.id.logout).getVisibility());
    }
}
