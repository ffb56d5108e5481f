/*
 * Drives the SMS code step of account activation and then the Esante terms check that gates
 * password setup. The login button sends the typed code to AccountService on the shared
 * ProcessQueue. On success, the latest Esante terms for the activation's SSN are fetched. Terms
 * that are already accepted lead straight to SetPasswordActivity; otherwise the terms content is
 * downloaded and shown through esanteCGUViewLauncher, whose OK result finishes this screen and
 * opens SetPasswordActivity. Each queued step calls beginLoad first and endLoad in both its
 * success and error branch, so the spinner and touch blocking from CNSActivity are released on
 * either outcome.
 */
package lu.bribevan.validator.app.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import lu.bribevan.validator.R;
import lu.bribevan.validator.animation.AnimationUtils;
import lu.bribevan.validator.app.CNSValidatorApp;
import lu.bribevan.validator.content.res.ResourcesUtils;
import lu.bribevan.validator.log.CNSLog;
import lu.bribevan.validator.runtime.ProcessQueue;
import lu.bribevan.validator.service.account.AccountService;
import lu.bribevan.validator.service.account.ActivationProcess;
import lu.bribevan.validator.service.account.CustomerTerms;
import lu.bribevan.validator.view.AutoView;

public final class ActivationOtpActivity extends CNSActivity {

    ActivationProcess activation;
    @AutoView
    SwipeRefreshLayout swiperefresh;
    @AutoView
    TextView title;
    @AutoView
    TextView otp_message;
    @AutoView
    EditText otp;
    @AutoView
    Button login;
    @AutoView
    View resent_otp_code;
    /**
     * Registered in onCreate because AndroidX requires registration before the activity is
     * started; its callback receives true only when the terms screen returns RESULT_OK.
     */
    ActivityResultLauncher<Intent> esanteCGUViewLauncher;

    @Override
    protected SwipeRefreshLayout getLoadingSwipe() {
        return swiperefresh;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activation = AccountService.getInstance().currentActivation();
        title.setText(R.string.sms_code);
        otp_message.setText(R.string.please_enter_your_code_received_by_sms_in_the_field_below);
        login.setText(getString(R.string.next));
        // The resend link asks for a new code and, on success, shows a blue confirmation banner.
        resent_otp_code.setOnClickListener((v) -> resendOtp());
        login.setOnClickListener((v) -> {
            // TextUtils.isEmpty is true for a null or zero-length Editable; a code made only of
            // spaces passes this check and is sent as typed.
            if (TextUtils.isEmpty(otp.getText())) {
                showErrorMessage(getString(R.string.please_enter_your_code_received_by_sms_in_the_field_below));
                AnimationUtils.pulse(otp, ResourcesUtils.getColor(this, R.color.cns_red));
            } else {
                validateOtp(otp.getText().toString());
            }
        });
        esanteCGUViewLauncher = registerForActivityResult(CGUContentActivity.CGU_RESULT_CONTRACT, (accepted) -> {
            if (accepted) {
                // The accepted branch both closes this screen and opens password setup, so
                // pressing back from SetPasswordActivity does not return to code entry.
                CNSValidatorApp.executeOnMainThread(() -> {
                    finish();
                    startActivity(new Intent(this, SetPasswordActivity.class));
                });
            }
        });
    }

    private void validateOtp(String otp) {
        // The validation is enqueued under getUuid(), the same key that beginLoad attaches as a
        // receiver on the shared queue.
        beginLoad();
        ProcessQueue
                .sharedQueue()
                .enqueue(getUuid(), () -> AccountService.getInstance().validateOtpForCurrentActivation(otp))
                .consume((v) -> {
                    endLoad();
                    // The SSN is read from the service's current activation at this point, after
                    // the code has been validated.
                    requestEsanteCGU(AccountService.getInstance().currentActivation().getSsn());
                })
                .handle((e) -> {
                    CNSLog.e(e);
                    showErrorMessage(e);
                    endLoad();
                }).execute();
    }

    private void resendOtp() {
        beginLoad();
        ProcessQueue
                .sharedQueue()
                .enqueue(getUuid(), () -> AccountService.getInstance().requestOtpForCurrentActivation())
                .consume((v) -> {
                    endLoad();
                    showMessage(getString(R.string.a_new_otp_code_has_been_sent_to_your_mobile_phone),
                            ResourcesUtils.getColor(this, R.color.cns_blue), Color.WHITE, null);
                })
                .handle((e) -> {
                    CNSLog.e(e);
                    showErrorMessage(e);
                    endLoad();
                }).execute();
    }

    /**
     * If the latest terms are already accepted, password setup opens directly and this activity
     * stays below it on the back stack; otherwise the content step below runs.
     */
    private void requestEsanteCGU(String ssn) {
        beginLoad();
        ProcessQueue.sharedQueue()
                .enqueue(getUuid(), () -> AccountService.getInstance().requestLatestEsanteCGU(ssn))
                .consume((c) -> {
                    endLoad();
                    if (c.isAccepted()) {
                        startActivity(new Intent(this, SetPasswordActivity.class));
                    } else {
                        requestEsanteCGUContent(c);
                    }
                }).handle((e) -> {
                    CNSLog.e(e);
                    showErrorMessage(e);
                    endLoad();
                })
                .execute();
    }

    /**
     * Downloads the terms files and launches EsanteCGUContentActivity with the page file as the
     * URL, the PDF as share content, and the terms as JSON under EXTRA_CUSTOMER_TERMS, with
     * EXTRA_VIEW_ONLY left unset.
     */
    private void requestEsanteCGUContent(CustomerTerms customerTerms) {
        beginLoad();
        ProcessQueue.sharedQueue()
                .enqueue(getUuid(), () -> AccountService.getInstance().requestEsanteCGUContent())
                .consume((d) -> {
                    endLoad();
                    esanteCGUViewLauncher.launch(
                            new Intent(this, EsanteCGUContentActivity.class)
                                    .putExtra(WebViewActivity.EXTRA_WEB_URL, d.getImageWrapPageFile().toString())
                                    .putExtra(WebViewActivity.EXTRA_WEB_TITLE, customerTerms.getCustomerTermTitle())
                                    .putExtra(WebViewActivity.EXTRA_WEB_SUBTITLE, customerTerms.getDisplayDateFrom())
                                    .putExtra(WebViewActivity.EXTRA_WEB_SHARE_CONTENT, d.getPdfFile().toString())
                                    .putExtra(CGUContentActivity.EXTRA_CUSTOMER_TERMS, customerTerms.toJsonObject().toString())
                    );
                }).handle((e) -> {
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
