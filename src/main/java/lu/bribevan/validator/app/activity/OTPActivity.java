/*
 * Second login step: takes the OTP session, method, SSN and password from LoginPassActivity, lets
 * the user type the received code, and logs in with it. A successful login goes on to loadCnsCGU.
 * That either returns to MainActivity when the latest terms are accepted or opens them in
 * CNSCGUContentActivity, where acceptance returns to MainActivity and refusal logs out and closes
 * this screen. resendOtp asks for a new session with the saved SSN and password and replaces the
 * stored one. Each request runs through the shared ProcessQueue between beginLoad and endLoad.
 */
package lu.bribevan.validator.app.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.DateFormat;
import java.util.Locale;

import lu.bribevan.validator.R;
import lu.bribevan.validator.animation.AnimationUtils;
import lu.bribevan.validator.content.res.ResourcesUtils;
import lu.bribevan.validator.lang.util.ObjectUser;
import lu.bribevan.validator.log.CNSLog;
import lu.bribevan.validator.runtime.ProcessQueue;
import lu.bribevan.validator.service.account.AccountService;
import lu.bribevan.validator.service.account.CustomerTerms;
import lu.bribevan.validator.view.AutoView;

public final class OTPActivity extends CNSActivity {

    /**
     * Each key carries the fully qualified class name so it does not clash with other extras on
     * the intent.
     */
    public static final String EXTRA_OTP_SESSION = OTPActivity.class.getName() + ".EXTRA_OTP_SESSION";
    public static final String EXTRA_OTP_METHOD = OTPActivity.class.getName() + ".EXTRA_OTP_METHOD";
    public static final String EXTRA_SSN = OTPActivity.class.getName() + ".EXTRA_SSN";
    public static final String EXTRA_PASS = OTPActivity.class.getName() + ".EXTRA_PASS";

    @AutoView
    TextView otp_message;

    @AutoView
    View login;

    @AutoView
    View resent_otp_code;

    @AutoView
    SwipeRefreshLayout swiperefresh;

    @AutoView
    TextView title;

    @AutoView
    EditText otp;

    @Override
    protected SwipeRefreshLayout getLoadingSwipe() {
        return swiperefresh;
    }

    /**
     * These are set only from the launching intent in onCreate; otpSession is later replaced by
     * resendOtp.
     */
    private String otpSession;
    private String ssn;
    private AccountService.OtpMethod otpMethod;
    private String pass;
    private ActivityResultLauncher<Intent> acceptCNSCGULauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ObjectUser.useNonNull(getIntent(), intent -> {
            try {
                otpSession = intent.getStringExtra(EXTRA_OTP_SESSION);
                // valueOf throws on a null or unknown name, and the catch only logs it. Because
                // ssn and pass are read after this line, they then stay null, so the check below
                // finishes the activity.
                otpMethod = AccountService.OtpMethod.valueOf(intent.getStringExtra(EXTRA_OTP_METHOD));
                ssn = intent.getStringExtra(EXTRA_SSN);
                pass = intent.getStringExtra(EXTRA_PASS);
            }
            catch (Exception e) {
                CNSLog.w(e);
            }
        });
        // The password is not required here; only resendOtp uses it.
        if (TextUtils.isEmpty(otpSession) || otpMethod == null || TextUtils.isEmpty(ssn)) {
            finishWithWarning("Missing required extras");
        }
        else {
            // Any method other than SMS is treated as e-mail for both the title and the message.
            switch (otpMethod) {
                case SMS:
                    title.setText(R.string.sms_code);
                    break;
                default:
                    title.setText(R.string.email_code);
            }

            otp_message.setText(getMethodMessage());
            login.setOnClickListener(view -> {
                if (TextUtils.isEmpty(otp.getText())) {
                    // The same instruction text serves as the error message when the code field is
                    // empty.
                    showErrorMessage(getMethodMessage());
                    AnimationUtils.pulse(otp, ResourcesUtils.getColor(this, R.color.cns_red));
                }
                else {
                    login();
                }
            });
            // Registered inside the else branch but still during onCreate, as androidx requires
            // before the activity starts. A screen that finishes for missing extras never
            // registers it and never reaches the terms.
            acceptCNSCGULauncher = registerForActivityResult(CNSCGUContentActivity.CGU_RESULT_CONTRACT, accepted -> {
                if (accepted) {
                    // Both outcomes are deferred with scheduleResumeTask instead of running inside
                    // the result callback.
                    scheduleResumeTask(this::unwindToMainScreen);
                }
                else {
                    scheduleResumeTask(this::logoutAndCancel);
                }
            });
            resent_otp_code.setOnClickListener(view -> resendOtp());
        }
    }

    private String getMethodMessage() {
        switch (otpMethod) {
            case SMS:
                return ResourcesUtils.getString(this, R.string.please_enter_your_code_received_by_sms_in_the_field_below);
            default:
                return ResourcesUtils.getString(this, R.string.please_enter_your_code_received_by_email_in_the_field_below);
        }
    }

    private void finishWithWarning(String s) {
        CNSLog.w("OTPActivity", s);
        // The caller receives RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        finish();
    }

    private void login() {
        beginLoad();
        ProcessQueue
                .sharedQueue()
                .enqueue(getUuid(), () -> AccountService
                        .getInstance()
                        .login(ssn, otpMethod, otpSession, otp.getText().toString())
                )
                .consume(account -> loadCnsCGU())
                .handle(e -> {
                    CNSLog.e(e);
                    showErrorMessage(e);
                    endLoad();
                })
                .execute();
    }

    private void loadCnsCGU() {
        beginLoad();
        ProcessQueue
                .sharedQueue()
                .enqueue(getUuid(), () -> AccountService
                        .getInstance()
                        .requestLatestCnsCGU(ssn)
                )
                .consume(terms -> {
                    // Accepted terms complete the login, and the user goes straight to the main
                    // screen.
                    if (terms.isAccepted()) {
                        endLoad();
                        unwindToMainScreen();
                    }
                    else {
                        loadCnsCGUContent(terms);
                    }
                })
                .handle(e -> {
                    CNSLog.e(e);
                    showErrorMessage(e);
                    endLoad();
                })
                .execute();
    }

    private void loadCnsCGUContent(CustomerTerms terms) {
        beginLoad();
        ProcessQueue
                .sharedQueue()
                .enqueue(getUuid(), () -> AccountService
                        .getInstance()
                        .requestCNSCGUContent(
                                terms
                        )
                )
                .consume(uri -> {
                    endLoad();
                    acceptCNSCGULauncher.launch(
                            new Intent(this, CNSCGUContentActivity.class)
                                    .putExtra(WebViewActivity.EXTRA_WEB_URL, uri.toString())
                                    .putExtra(WebViewActivity.EXTRA_WEB_TITLE, getString(R.string.cns_terms))
                                    .putExtra(WebViewActivity.EXTRA_WEB_SUBTITLE, String.format(Locale.US, getString(R.string.version__), terms.getCustomerTermVersionId(), DateFormat.getDateInstance(DateFormat.MEDIUM).format(terms.getDateFrom())))
                                    .putExtra(CNSCGUContentActivity.EXTRA_CUSTOMER_TERMS, terms.toJsonObject().toString())
                    );
                })
                .handle(e -> {
                    CNSLog.e(e);
                    showErrorMessage(e);
                    endLoad();
                })
                .execute();
    }

    private void unwindToMainScreen() {
        // FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing MainActivity in the
        // task, and finish also removes this one.
        startActivity(
                new Intent(this, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        );
        finish();
    }

    /**
     * Runs when the terms are refused: the account that has just logged in is logged out again.
     */
    private void logoutAndCancel() {
        beginLoad();
        ProcessQueue
                .sharedQueue()
                .enqueue(getUuid(), () -> AccountService
                        .getInstance()
                        .logout()
                )
                .consume(loggedOut -> {
                    endLoad();
                    finish();
                })
                .handle(e -> {
                    // On failure the screen still finishes, and the error is only logged, not
                    // shown.
                    CNSLog.e(e);
                    endLoad();
                    finish();
                })
                .execute();
    }

    private void resendOtp() {
        beginLoad();
        ProcessQueue
                .sharedQueue()
                .enqueue(getUuid(), () -> AccountService
                        .getInstance()
                        .requestOtpSession(ssn, pass, otpMethod)
                )
                .consume(otpSession -> {
                    endLoad();
                    // Storing the new session means the next login call sends it instead of the
                    // session from the intent.
                    this.otpSession = otpSession;
                    showMessage(
                            getString(R.string.a_new_otp_code_has_been_sent_to_your_mobile_phone),
                            ResourcesUtils.getColor(this, R.color.cns_blue),
                            Color.WHITE,
                            null
                    );
                })
                .handle(e -> {
                    CNSLog.e(e);
                    showErrorMessage(e);
                    endLoad();
                })
                .execute();
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_otp;
    }
}
