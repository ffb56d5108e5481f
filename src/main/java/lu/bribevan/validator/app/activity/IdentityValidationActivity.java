/*
 * Shows the pending identity-card check for the current activation and asks for its status on
 * every resume or refresh tap. A validated status turns the refresh button into a Next action that
 * requests an OTP and opens ActivationOtpActivity. A rejected status deletes the local activation,
 * shows the reason in red and turns the button into Close. Errors are shown only for refreshes the
 * user starts, where an already-activated account also clears the activation and returns to
 * MainActivity.
 */
package lu.bribevan.validator.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.util.Locale;

import lu.bribevan.validator.R;
import lu.bribevan.validator.log.CNSLog;
import lu.bribevan.validator.runtime.ProcessQueue;
import lu.bribevan.validator.service.CNSServiceException;
import lu.bribevan.validator.service.account.AccountService;
import lu.bribevan.validator.service.account.ActivationProcess;
import lu.bribevan.validator.view.AutoView;

public final class IdentityValidationActivity extends CNSActivity
{
    /**
     * Needed by the whole screen. onCreate throws a RuntimeException when requireActivation throws
     * an IOException.
     */
    private ActivationProcess activation;

    @AutoView TextView matricule;
    @AutoView TextView status;
    @AutoView Button refresh;
    @AutoView SwipeRefreshLayout swiperefresh;

    @Override
    protected SwipeRefreshLayout getLoadingSwipe()
    {
        return swiperefresh;
    }

    @Override
    protected void onCreate(Bundle state)
    {
        super.onCreate(state);

        try
        {
            activation = AccountService.getInstance().requireActivation();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }

        matricule.setText(String.format(Locale.US, getString(R.string.your_matricule_), activation.getSsn()));
        // This initial text assumes a pending check. It stays until a refresh returns VALIDATED or
        // REJECTED.
        status.setText(getString(R.string.your_id_card_is_pending_validation));

        refresh.setOnClickListener(v -> refreshStatus(false));
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // true marks an automatic check, which suppresses error messages.
        refreshStatus(true);
    }

    @Override
    public void onBackPressed()
    {
        // After a rejection the activation is already deleted, so going back first brings
        // MainActivity to the top with CLEAR_TOP, then the default back handling runs.
        if(AccountService.getInstance().currentActivation() == null)
        {
            startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }

        super.onBackPressed();
    }

    void refreshStatus(boolean autoupdate)
    {
        beginLoad();

        ProcessQueue.sharedQueue()
                .enqueue(getUuid(), () -> AccountService.getInstance().requestCurrentActivationStatus())
                .consume(status ->
                {
                    endLoad();

                    // Any status other than these two leaves the pending text and the refresh
                    // action unchanged.
                    switch (status.getStatus())
                    {
                        case VALIDATED:
                            this.status.setText(getString(R.string.your_id_card_has_been_validated_you_may_continue_the_enrollment_process));
                            refresh.setText(getString(R.string.next));
                            // Replacing the listener means later taps request the OTP instead of
                            // refreshing again.
                            refresh.setOnClickListener(v -> requestActivationOtp());
                            break;

                        case REJECTED:
                            // Deleted before the message is shown, so onBackPressed also sees no
                            // activation.
                            AccountService.getInstance().deleteCurrentActivation();
                            this.status.setTextColor(ResourcesCompat.getColor(getResources(), R.color.cns_red, null));
                            this.status.setText(String.format(Locale.US, "%s\n%s\n%s",
                                    getString(R.string.id_card_rejected),
                                    getString(R.string.your_id_card_has_been_rejected_reason),
                                    status.getLocalizedRejectionReason()));

                            refresh.setText(getString(R.string.close));
                            refresh.setOnClickListener(v ->
                            {
                                startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                finish();
                            });
                            break;
                    }
                })

                .handle(e ->
                {
                    endLoad();

                    // Automatic checks only log their failure, so a resume without network shows
                    // no error.
                    if (! autoupdate)
                    {
                        // For an already-activated account, the local activation is deleted and
                        // the user is sent back to MainActivity.
                        if (CNSServiceException.getKnownError(e) == CNSServiceException.KnownError.CITIZEN_ACCOUNT_ALREADY_ACTIVATED)
                        {
                            AccountService.getInstance().deleteCurrentActivation();
                            startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                            finish();
                        }
                        else
                        {
                            showErrorMessage(e);
                        }
                    }

                    CNSLog.e(e);
                })
                .execute();
    }

    void requestActivationOtp()
    {
        beginLoad();

        ProcessQueue.sharedQueue()
                .enqueue(getUuid(), () -> AccountService.getInstance().requestOtpForCurrentActivation())
                .consume(v ->
                {
                    endLoad();
                    // CLEAR_TOP plus finish removes this screen, so back navigation does not
                    // return to it.
                    startActivity(new Intent(this, ActivationOtpActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                })
                .handle(e ->
                {
                    showErrorMessage(e);
                    CNSLog.e(e);
                    endLoad();
                })
                .execute();
    }

    @Override
    protected int getContentLayoutId()
    {
        return R.layout.activity_identity_validation;
    }

    @Override
    protected boolean isLoadingSwipeInteractive()
    {
        return true;
    }
}
