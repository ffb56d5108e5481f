/*
 * Collects an SSN, a password and a code delivery method, asks AccountService for an OTP session,
 * and passes all of them on to OTPActivity. The Get code button and the keyboard Go action both
 * call validateInputAndRequestOtpSession. That method checks the fields before requestOtpSession
 * runs on the shared ProcessQueue. The selector's index decides the delivery method, and SMS is
 * preselected.
 */
package lu.bribevan.validator.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Objects;

import lu.bribevan.validator.R;
import lu.bribevan.validator.animation.AnimationUtils;
import lu.bribevan.validator.content.res.ResourcesUtils;
import lu.bribevan.validator.log.CNSLog;
import lu.bribevan.validator.runtime.ProcessQueue;
import lu.bribevan.validator.service.account.AccountService;
import lu.bribevan.validator.view.AutoView;
import lu.bribevan.validator.view.PatternAdjustedEditText;
import lu.bribevan.validator.view.SectionSelector;

public final class LoginPassActivity extends CNSActivity {

    /**
     * These are indexes into the section selector; getOtpMethod turns them into
     * AccountService.OtpMethod values.
     */
    private static final int METHOD_EMAIL = 0;
    private static final int METHOD_SMS = 1;

    @Override
    protected SwipeRefreshLayout getLoadingSwipe() {
        return swiperefresh;
    }

    @AutoView
    SwipeRefreshLayout swiperefresh;

    @AutoView
    View forgot_password;

    @AutoView
    View get_code;

    @AutoView
    SectionSelector selector;

    @AutoView
    PatternAdjustedEditText ssn;

    @AutoView
    EditText pass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        forgot_password.setOnClickListener(view -> startWebPageActivity(ResourcesUtils.getString(this, R.string.url_forgot_pass)));
        get_code.setOnClickListener(view -> validateInputAndRequestOtpSession());
        // SMS is the selected method when the screen opens.
        selector.setSelectedIndex(METHOD_SMS);
        pass.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                validateInputAndRequestOtpSession();
                // Returning true consumes the Go action; any other action falls through to the
                // default handling.
                return true;
            }
            return false;
        });
    }

    private AccountService.OtpMethod getOtpMethod() {
        switch (selector.getSelectedIndex()) {
            // Index 1 gives SMS; index 0 and any other index give MAIL.
            case METHOD_SMS:
                return AccountService.OtpMethod.SMS;
            default:
                return AccountService.OtpMethod.MAIL;
        }
    }

    private String getSSN() {
        // Returns the text without the formatting characters that the pattern field inserts.
        return ssn.getUnformattedText();
    }

    private String getPass() {
        // requireNonNull turns a null Editable into a NullPointerException instead of a null
        // string.
        return Objects.requireNonNull(pass.getText()).toString();
    }

    private void validateInputAndRequestOtpSession() {
        // The SSN is checked first, so with both fields empty only the SSN error and its pulse are
        // shown.
        if (TextUtils.isEmpty(ssn.getUnformattedText())) {
            showErrorMessage(ResourcesUtils.getString(this, R.string.you_need_to_provide_your_ssn));
            AnimationUtils.pulse(ssn, ResourcesUtils.getColor(this, R.color.cns_red));
        }
        else if (TextUtils.isEmpty(pass.getText())) {
            showErrorMessage(ResourcesUtils.getString(this, R.string.you_need_to_provide_a_password));
            AnimationUtils.pulse(pass, ResourcesUtils.getColor(this, R.color.cns_red));
        }
        else {
            requestOtpSession();
        }
    }

    private void requestOtpSession() {
        beginLoad();
        ProcessQueue
                .sharedQueue()
                .enqueue(getUuid(), () -> AccountService.getInstance().requestOtpSession(getSSN(), getPass(), getOtpMethod()))
                .consume(otpSession -> {
                    endLoad();
                    // The fields are read again here, so the extras carry what the fields contain
                    // when the request finishes.
                    startActivity(
                            new Intent(this, OTPActivity.class)
                                    .putExtra(OTPActivity.EXTRA_SSN, getSSN())
                                    .putExtra(OTPActivity.EXTRA_OTP_METHOD, getOtpMethod().toString())
                                    .putExtra(OTPActivity.EXTRA_OTP_SESSION, otpSession)
                                    .putExtra(OTPActivity.EXTRA_PASS, getPass())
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
        return R.layout.activity_login_pass;
    }
}
