/*
 * Robolectric tests that walk a newcomer through registration: matricule entry, camera permission
 * and QR validation, ID photo capture and upload, the identity review status, the activation code
 * with its terms, and password creation that leads to sign-in. Each test builds the screens it
 * needs and drives them with clicks, typed text and activity results, then reads back the intents
 * they start, the banners they show and the state held by AccountService. Screens that follow one
 * another are chained by feeding each captured intent to the next Robolectric.buildActivity call.
 * The inherited service object is steered directly to approve or reject documents and to read back
 * codes and push tokens.
 */
package lu.bribevan.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import citizenservice.CitizenService;
import lu.bribevan.validator.app.activity.ActivationOtpActivity;
import lu.bribevan.validator.app.activity.CNSCGUContentActivity;
import lu.bribevan.validator.app.activity.EsanteCGUContentActivity;
import lu.bribevan.validator.app.activity.IdentityValidationActivity;
import lu.bribevan.validator.app.activity.LoginPassActivity;
import lu.bribevan.validator.app.activity.MainActivity;
import lu.bribevan.validator.app.activity.OTPActivity;
import lu.bribevan.validator.app.activity.RegisterMatriculeActivity;
import lu.bribevan.validator.app.activity.ScanIdCardActivity;
import lu.bribevan.validator.app.activity.ScanQrCodeActivity;
import lu.bribevan.validator.app.activity.SetPasswordActivity;
import lu.bribevan.validator.app.activity.WebViewActivity;
import lu.bribevan.validator.app.messaging.NotificationService;
import lu.bribevan.validator.service.account.AccountService;
import lu.bribevan.validator.service.account.ActivationProcess;
import lu.bribevan.validator.view.PatternAdjustedEditText;
import lu.bribevan.validator.view.ScrollableWebView;
import lu.bribevan.validator.view.SectionSelector;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends AppHost {

    /**
     * The newcomer's matricule is used throughout, so every activation and code lookup here refers
     * to that citizen.
     */
    private static final String SSN = CitizenService.NEWCOMER_SSN;

    @Before
    public void deviceHasACamera() {
        // Runs before each test so the camera paths in the scan screens see a device that reports
        // a camera.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    /**
     * Returns what the activity last started, or null if it started nothing; an implicit intent
     * has no component, so its action is returned instead of a class name, e.g. the settings
     * intent yields ACTION_APPLICATION_DETAILS_SETTINGS.
     */
    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity consumes the intent, so calling this twice in a row returns null
        // the second time.
        return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
    }

    @Test
    public void matriculeEnablesNextOnlyWhenItFillsThePattern() {
        RegisterMatriculeActivity screen = Robolectric.buildActivity(RegisterMatriculeActivity.class).setup().get();
        PatternAdjustedEditText matricule = screen.findViewById(R.id.matricule);
        View next = screen.findViewById(R.id.next);
        // Next stays disabled on an empty field and on a value that does not fill the matricule
        // pattern, such as the 12-digit value typed below.
        assertFalse(next.isEnabled());
        matricule.setText("199112310001");
        assertFalse(next.isEnabled());
        matricule.setText(SSN);
        assertTrue(next.isEnabled());
        // With a full matricule, Next opens the QR scan screen and passes the matricule along as
        // EXTRA_SSN.
        next.performClick();
        Intent scan = shadowOf(screen).getNextStartedActivity();
        assertEquals(ScanQrCodeActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(SSN, scan.getStringExtra(ScanQrCodeActivity.EXTRA_SSN));
    }

    /**
     * The scan screen needs EXTRA_SSN, both to label the matricule and to check read codes against
     * it.
     */
    private ScanQrCodeActivity scanScreen() {
        return Robolectric.buildActivity(ScanQrCodeActivity.class, new Intent(app(), ScanQrCodeActivity.class)
                .putExtra(ScanQrCodeActivity.EXTRA_SSN, SSN)).setup().get();
    }

    /**
     * Answers the camera prompt the activity raised last; the assertion makes sure that prompt was
     * for the camera before it is answered with the given grant.
     */
    private static void answerCameraPermission(Activity activity, int grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grant});
        // Idles the main looper so any banner or view change posted by the permission callback has
        // run before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanAsksForTheCameraAndSendsToSettingsWhenRefused() {
        ScanQrCodeActivity scan = scanScreen();
        // The screen echoes the matricule it was given in its header.
        assertEquals("Votre matricule : " + SSN, ((TextView) scan.findViewById(R.id.your_matricule)).getText().toString());

        scan.findViewById(R.id.scan_button).performClick();
        // Refusing the camera leaves the scanner hidden and shows a banner saying the camera is
        // required.
        answerCameraPermission(scan, PackageManager.PERMISSION_DENIED);
        assertTrue(banners(scan).contains(scan.getString(R.string.camera_required_message)));
        ViewGroup decor = (ViewGroup) scan.getWindow().getDecorView();
        // Relies on the banner being the last child added to the decor view; clicking it sends the
        // user to this app's details page in system settings.
        decor.getChildAt(decor.getChildCount() - 1).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started(scan));

        // Once the permission is held, a second tap skips the prompt and swaps the scan button for
        // the live camera view.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        scan.findViewById(R.id.scan_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, scan.findViewById(R.id.camera_view).getVisibility());
        assertEquals(View.INVISIBLE, scan.findViewById(R.id.scan_button).getVisibility());
    }

    @Test
    public void aReadCodeIsValidatedWithTheService() throws Exception {
        ScanQrCodeActivity scan = scanScreen();
        // The mock action lets a test inject a read code by broadcast instead of through the
        // camera.
        String action = ScanQrCodeActivity.class.getName() + ".ACTION_MOCK_CODE";
        // This code does not belong to the matricule, so the service rejects it and the screen
        // must stay put with an error banner.
        app().sendBroadcast(new Intent(action).putExtra(ScanQrCodeActivity.class.getName() + ".EXTRA_MOCK_QR", "QR-SOMEONE-ELSE"));
        await(() -> banners(scan).contains("This QR code was not issued to this matricule"));
        assertNull(started(scan));
        // The rejection is also written as an ERROR line to the pro.mcl file in the app's files
        // directory.
        String log = new String(java.nio.file.Files.readAllBytes(new File(app().getFilesDir(), "pro.mcl").toPath()));
        assertTrue(log.contains(" - ERROR - ") && log.contains("This QR code was not issued to this matricule"));

        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        scan.findViewById(R.id.scan_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        QRCodeReaderView camera = scan.findViewById(R.id.camera_view);
        // The reader view keeps its listener in a private field; calling it directly stands in for
        // the camera decoding a frame.
        QRCodeReaderView.OnQRCodeReadListener listener = ReflectionHelpers.getField(camera, "mOnQRCodeReadListener");
        listener.onQRCodeRead(CitizenService.NEWCOMER_QR_CODE, null);
        // Waiting on peek leaves the intent in place, so the following getNextStartedActivity
        // still returns it.
        await(() -> shadowOf(scan).peekNextStartedActivity() != null);
        Intent idCard = shadowOf(scan).getNextStartedActivity();
        assertEquals(ScanIdCardActivity.class.getName(), idCard.getComponent().getClassName());
        // A valid code produces an activation process that travels to the ID card screen as JSON
        // and carries the matricule.
        assertTrue(idCard.getStringExtra(ScanIdCardActivity.EXTRA_ACTIVATION_PROCESS).contains(SSN));
    }

    @Test
    public void theScreenStopsListeningForCodesWhenItGoes() {
        // A controller is kept so the activity can be taken through pause, stop and destroy.
        ActivityController<ScanQrCodeActivity> controller = Robolectric.buildActivity(ScanQrCodeActivity.class,
                new Intent(app(), ScanQrCodeActivity.class).putExtra(ScanQrCodeActivity.EXTRA_SSN, SSN)).setup();
        String action = ScanQrCodeActivity.class.getName() + ".ACTION_MOCK_CODE";
        assertEquals(Context.RECEIVER_EXPORTED, shadowOf(app()).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction(action)).findFirst().get().flags & Context.RECEIVER_EXPORTED);
        controller.pause().stop().destroy();
        // After destroy, no receiver is left for the mock action, so the screen unregisters it
        // when it goes away.
        assertTrue(shadowOf(app()).getReceiversForIntent(new Intent(action)).isEmpty());
    }

    private ActivityController<ScanIdCardActivity> idCardScreen() throws Exception {
        // The QR step is done straight through AccountService, so each ID card test starts from a
        // valid process without going through the scan screen.
        ActivationProcess process = AccountService.getInstance().validateQrCode(SSN, CitizenService.NEWCOMER_QR_CODE);
        return Robolectric.buildActivity(ScanIdCardActivity.class, new Intent(app(), ScanIdCardActivity.class)
                .putExtra(ScanIdCardActivity.EXTRA_ACTIVATION_PROCESS, process.toJsonObject().toString())).setup();
    }

    /** Picks a photo for that picker from the camera (a small thumbnail) or the gallery (a full picture). */
    private static void pick(ScanIdCardActivity screen, int picker, boolean camera) throws Exception {
        ((ViewGroup) screen.findViewById(picker)).findViewById(R.id.button).performClick();
        // Lets the source dialog open before its camera or gallery choice is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        screen.getCurrentDialog().getDialog().findViewById(camera ? R.id.camera : R.id.gallery).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker's request is read back so the result can be delivered to that same request.
        Intent request = shadowOf(screen).getNextStartedActivity();
        // A camera result is a 160x100 thumbnail passed in the "data" extra; a gallery result is a
        // 640x400 PNG written to the cache and passed by file URI.
        Bitmap photo = camera ? Bitmap.createBitmap(160, 100, Bitmap.Config.ARGB_8888) : Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GRAY);
        Intent result = new Intent();
        if (camera) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
            result.putExtra("data", photo);
        } else {
            assertEquals(Intent.ACTION_CHOOSER, request.getAction());
            File file = new File(app().getCacheDir(), "gallery.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                photo.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            result.setData(Uri.fromFile(file));
        }
        // Delivers RESULT_OK to the screen's onActivityResult as though the camera or chooser had
        // returned.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void idPhotosAreKeptAsJpegsAndSentForValidation() throws Exception {
        ScanIdCardActivity screen = idCardScreen().get();
        Button send = screen.findViewById(R.id.send);
        // Index 0 is the default document type and needs both a front and a back photo, so Send
        // stays off after the first pick.
        assertEquals(0, ((SectionSelector) screen.findViewById(R.id.selector)).getSelectedIndex());
        pick(screen, R.id.image_picker_1, false);
        assertFalse(send.isEnabled());
        pick(screen, R.id.image_picker_2, false);
        assertTrue(send.isEnabled());
        // Each picked photo is stored as a JPEG under files/activation, whatever format it arrived
        // in, giving exactly two files for the two pickers.
        File[] kept = new File(app().getFilesDir(), "activation").listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(2, kept.length);

        send.performClick();
        await(() -> screen.getCurrentDialog() != null);
        // By the time the confirmation dialog appears the upload is done and the activation is
        // held locally.
        assertNotNull(AccountService.getInstance().currentActivation());
        okhttp3.Cookie session = AccountService.getInstance().currentActivation().getjSessionCookie();
        // The stored session cookie is expected to be both HttpOnly and host-only.
        assertTrue(session.httpOnly() && session.hostOnly());
        screen.getCurrentDialog().getDialog().findViewById(R.id.confirm_dialog_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), started(screen));
        // The newcomer fixture is validated straight away, so the status read here is VALIDATED.
        assertEquals("VALIDATED", AccountService.getInstance().requestCurrentActivationStatus().getStatus().name());
        try (java.util.zip.ZipFile sent = new java.util.zip.ZipFile(new File(app().getFilesDir(), "activation/documents.zip"))) {
            // The uploaded archive holds the front entry and then the back entry, in that order.
            assertEquals("front.jpg back.jpg", sent.stream().map(ZipEntry::getName).collect(java.util.stream.Collectors.joining(" ")));
        }
    }

    @Test
    public void anUnreadablePassportIsResentForManualValidation() throws Exception {
        ScanIdCardActivity screen = idCardScreen().get();
        Button send = screen.findViewById(R.id.send);
        ((SectionSelector) screen.findViewById(R.id.selector)).setSelectedIndex(1);
        assertEquals(screen.getString(R.string.passport), ((Button) screen.findViewById(R.id.image_picker_1).findViewById(R.id.button)).getText().toString());
        assertFalse(send.isEnabled());
        // The small camera thumbnail is the photo this test expects the service to be unable to
        // read.
        pick(screen, R.id.image_picker_1, true);
        assertTrue(send.isEnabled());

        send.performClick();
        await(() -> screen.getCurrentDialog() != null);
        // After an unreadable upload no activation is kept yet; the dialog asks whether to resend
        // for manual review.
        assertNull(AccountService.getInstance().currentActivation());
        screen.getCurrentDialog().getDialog().findViewById(R.id.confirm_dialog_positive).performClick();
        await(() -> AccountService.getInstance().currentActivation() != null);
        // Confirming resends the same document flagged as manual, which leaves the activation
        // waiting for a person to validate it.
        assertTrue(AccountService.getInstance().currentActivation().isManualActivation());
        assertEquals("PENDING_VALIDATION", AccountService.getInstance().requestCurrentActivationStatus().getStatus().name());
    }

    /** An activation saved as ScanIdCardActivity leaves it, its photos sent. */
    private void savedActivation(boolean manual) throws Exception {
        AccountService accounts = AccountService.getInstance();
        // Builds the state ScanIdCardActivity leaves behind, without its screens, so later steps
        // can start from it.
        ActivationProcess process = accounts.validateQrCode(SSN, CitizenService.NEWCOMER_QR_CODE);
        process.setManualActivation(manual);
        File zip = new File(app().getCacheDir(), "documents.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("front.jpg"));
            // The entry holds a 400x400 JPEG whose pixels are all black, since a new BufferedImage
            // starts zeroed.
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(400, 400, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        assertTrue(accounts.sendIdDocuments(zip, process, AccountService.ActivationDocumentType.PASSPORT));
        // Saving the process is what lets MainActivity find the activation when it starts.
        accounts.saveActivationProcess(process);
    }

    private IdentityValidationActivity validationScreen() {
        // With a saved activation, MainActivity forwards to the identity validation screen and
        // finishes itself.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(IdentityValidationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        return Robolectric.buildActivity(IdentityValidationActivity.class, next).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void validationStatusLeadsToTheActivationCodeOnceValidated() throws Exception {
        savedActivation(true);
        IdentityValidationActivity screen = validationScreen();
        // A manual activation that has not been reviewed yet shows the pending message.
        assertEquals(screen.getString(R.string.your_id_card_is_pending_validation), text(screen, R.id.status));

        // A review with no reason code and no text approves the documents.
        service.review(SSN, null, null);
        screen.findViewById(R.id.refresh).performClick();
        // The refresh button relabels itself Next once validation succeeds; the first tap only
        // updates the status.
        await(() -> text(screen, R.id.refresh).equals(screen.getString(R.string.next)));
        assertEquals(screen.getString(R.string.your_id_card_has_been_validated_you_may_continue_the_enrollment_process), text(screen, R.id.status));
        // The second tap goes on: the screen closes and opens the activation code step, and the
        // service has issued a code by then.
        screen.findViewById(R.id.refresh).performClick();
        await(screen::isFinishing);
        assertEquals(ActivationOtpActivity.class.getName(), started(screen));
        assertNotNull(service.lastCode(SSN));
    }

    @Test
    public void aRejectionShowsItsReasonAndDropsTheActivation() throws Exception {
        savedActivation(true);
        // A reason code with free text rejects the documents; the text is appended to the rejected
        // message.
        service.review(SSN, "OTHER", "Photo taken at night");
        IdentityValidationActivity screen = validationScreen();
        await(() -> text(screen, R.id.status).contains("Photo taken at night"));
        assertTrue(text(screen, R.id.status).startsWith(screen.getString(R.string.id_card_rejected)));
        // A rejection drops the locally saved activation, and refresh then takes the user home.
        assertNull(AccountService.getInstance().currentActivation());
        screen.findViewById(R.id.refresh).performClick();
        assertEquals(MainActivity.class.getName(), started(screen));

        savedActivation(true);
        // With no free text, the reason code alone is mapped to its own localised message.
        service.review(SSN, "EXPIRED_DOCUMENT", null);
        IdentityValidationActivity again = validationScreen();
        await(() -> text(again, R.id.status).contains(again.getString(R.string.expired_document)));
    }

    @Test
    public void aManualRefreshOfAnActivatedAccountDropsTheActivationAndGoesHome() throws Exception {
        savedActivation(false);
        AccountService accounts = AccountService.getInstance();
        // Takes the activation through status, code and password outside the UI, so the account is
        // already active when the screen refreshes.
        accounts.requestCurrentActivationStatus();
        accounts.requestOtpForCurrentActivation();
        accounts.validateOtpForCurrentActivation(service.lastCode(SSN));
        accounts.setCurrentActivationPassword("New-Pass-2026");
        IdentityValidationActivity screen = validationScreen();
        // Refreshing an activation that is already done clears it and goes home instead of moving
        // on to the code step.
        screen.findViewById(R.id.refresh).performClick();
        await(screen::isFinishing);
        assertNull(AccountService.getInstance().currentActivation());
        assertEquals(MainActivity.class.getName(), started(screen));
    }

    private ActivationOtpActivity activationCodeScreen() throws Exception {
        // A non-manual activation is validated immediately; its status is fetched and a code
        // requested so the screen has a code to check.
        savedActivation(false);
        AccountService.getInstance().requestCurrentActivationStatus();
        AccountService.getInstance().requestOtpForCurrentActivation();
        // The screen is built without extras and works from the activation saved in
        // AccountService.
        return Robolectric.buildActivity(ActivationOtpActivity.class).setup().get();
    }

    @Test
    public void activationCodeLeadsThroughTheEsanteTermsToThePassword() throws Exception {
        ActivationOtpActivity screen = activationCodeScreen();
        screen.findViewById(R.id.login).performClick();
        // Submitting an empty field only prompts for the SMS code.
        assertTrue(banners(screen).contains(screen.getString(R.string.please_enter_your_code_received_by_sms_in_the_field_below)));

        String firstCode = service.lastCode(SSN);
        screen.findViewById(R.id.resent_otp_code).performClick();
        await(() -> banners(screen).contains(screen.getString(R.string.a_new_otp_code_has_been_sent_to_your_mobile_phone)));
        ((EditText) screen.findViewById(R.id.otp)).setText("000000".equals(service.lastCode(SSN)) ? "111111" : "000000");
        screen.findViewById(R.id.login).performClick();
        await(() -> banners(screen).contains("The code is wrong"));
        // Resending replaced the first code, so only the code read back now is valid.
        assertNotEquals(firstCode, service.lastCode(SSN));

        ((EditText) screen.findViewById(R.id.otp)).setText(service.lastCode(SSN));
        screen.findViewById(R.id.login).performClick();
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent termsIntent = shadowOf(screen).getNextStartedActivity();
        assertEquals(EsanteCGUContentActivity.class.getName(), termsIntent.getComponent().getClassName());
        // The terms are served as a local HTML file reached by a file URI, with one JPEG per page
        // beside it and the PDF offered for sharing.
        File page = new File(java.net.URI.create(termsIntent.getStringExtra(WebViewActivity.EXTRA_WEB_URL)));
        String html = new String(java.nio.file.Files.readAllBytes(page.toPath()));
        assertTrue(html.contains("esante_terms_p0.jpeg") && html.contains("esante_terms_p2.jpeg"));
        assertTrue(new File(page.getParentFile(), "esante_terms_p2.jpeg").isFile());
        assertTrue(termsIntent.getStringExtra(WebViewActivity.EXTRA_WEB_SHARE_CONTENT).endsWith("esante_terms.pdf"));

        EsanteCGUContentActivity terms = Robolectric.buildActivity(EsanteCGUContentActivity.class, termsIntent).setup().get();
        Button accept = terms.findViewById(R.id.accept);
        ScrollableWebView web = terms.findViewById(R.id.webview);
        assertFalse(accept.isEnabled());
        // Accept unlocks only after scrolling to twice the view's height; one height is not far
        // enough.
        web.scrollTo(0, web.getHeight());
        assertFalse(accept.isEnabled());
        web.scrollTo(0, 2 * web.getHeight());
        assertTrue(accept.isEnabled());
        accept.performClick();
        await(terms::isFinishing);
        // Accepting finishes the terms screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());

        // Feeding that result back to the code screen makes it close and open password creation.
        shadowOf(screen).receiveResult(termsIntent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(SetPasswordActivity.class.getName(), started(screen));

        // accepted now: the next valid code goes straight to the password
        AccountService.getInstance().requestOtpForCurrentActivation();
        // A fresh screen shows that, once the terms are accepted, a valid code skips them.
        ActivationOtpActivity again = Robolectric.buildActivity(ActivationOtpActivity.class).setup().get();
        ((EditText) again.findViewById(R.id.otp)).setText(service.lastCode(SSN));
        again.findViewById(R.id.login).performClick();
        await(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(SetPasswordActivity.class.getName(), started(again));
    }

    @Test
    public void passwordCreatesTheAccountAndLeadsToSignIn() throws Exception {
        ActivationOtpActivity code = activationCodeScreen();
        // Validates the code outside the UI so the password screen has an activation that is ready
        // for a password.
        AccountService.getInstance().validateOtpForCurrentActivation(service.lastCode(SSN));
        code.finish();
        SetPasswordActivity screen = Robolectric.buildActivity(SetPasswordActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.pass_1)).setText("New-Pass-2026");
        ((EditText) screen.findViewById(R.id.pass_2)).setText("New-Pass-2027");
        screen.findViewById(R.id.set_pass).performClick();
        // Different passwords are refused locally with a mismatch banner.
        assertTrue(banners(screen).contains(screen.getString(R.string.both_passwords_to_not_match_please_check)));

        ((EditText) screen.findViewById(R.id.pass_2)).setText("New-Pass-2026");
        screen.findViewById(R.id.set_pass).performClick();
        await(() -> screen.getCurrentDialog() != null);
        // Matching passwords create the account, which clears the activation before the
        // confirmation dialog appears.
        assertNull(AccountService.getInstance().currentActivation());
        screen.getCurrentDialog().getDialog().findViewById(R.id.confirm_dialog_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = shadowOf(screen).getNextStartedActivity();
        // Home is opened with a flag that makes MainActivity go straight to password sign-in.
        assertTrue(home.getBooleanExtra(MainActivity.EXTRA_NAVIGATE_TO_LOGIN, false));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        Intent signIn = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginPassActivity.class.getName(), signIn.getComponent().getClassName());
        // The dialog's answer and its dismissal each open home; the second start is left unused.
        shadowOf(app()).clearNextStartedActivities();

        // His first sign-in: the terms service meets him and shows him the CNS terms.
        LoginPassActivity pass = Robolectric.buildActivity(LoginPassActivity.class, signIn).setup().get();
        ((EditText) pass.findViewById(R.id.ssn)).setText(SSN);
        ((EditText) pass.findViewById(R.id.pass)).setText("New-Pass-2026");
        // Signs in with the new password; the code step follows, and a valid code leads to the CNS
        // terms because this citizen has never accepted them.
        pass.findViewById(R.id.get_code).performClick();
        await(() -> shadowOf(pass).peekNextStartedActivity() != null);
        OTPActivity otp = Robolectric.buildActivity(OTPActivity.class, shadowOf(pass).getNextStartedActivity()).setup().get();
        ((EditText) otp.findViewById(R.id.otp)).setText(service.lastCode(SSN));
        otp.findViewById(R.id.login).performClick();
        await(() -> shadowOf(otp).peekNextStartedActivity() != null);
        assertEquals(CNSCGUContentActivity.class.getName(), started(otp));
    }

    @Test
    public void aNewPushTokenIsStoredAndSentForTheSignedInOrRegisteringCitizen() throws Exception {
        // Builds and creates the messaging service so its token callback can be invoked directly.
        NotificationService messaging = Robolectric.buildService(NotificationService.class).create().get();
        messaging.onNewToken("token-nobody");
        // With nobody registering or signed in, the token is only stored in preferences.
        assertEquals("token-nobody", NotificationService.getPrefCurrentFcmToken());

        savedActivation(true);
        messaging.onNewToken("token-registering");
        // During registration the token is sent to the service under the newcomer's matricule.
        await(() -> "token-registering".equals(service.pushToken(SSN)));

        signIn();
        messaging.onNewToken("token-signed-in");
        // Once signed in, the token is sent under the signed-in citizen's matricule instead.
        await(() -> "token-signed-in".equals(service.pushToken(CitizenService.CITIZEN_SSN)));
    }
}
