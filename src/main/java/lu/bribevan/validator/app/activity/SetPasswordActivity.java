/*
 * Checks that the two password fields match and sends the password through
 * AccountService.setCurrentActivationPassword on the shared process queue. On success it deletes
 * the current activation and tells the user to log in. Closing or dismissing that dialog reopens
 * MainActivity with EXTRA_NAVIGATE_TO_LOGIN set and finishes this screen. Errors end loading, are
 * logged and are shown to the user.
 */
package lu.bribevan.validator.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import lu.bribevan.validator.R;
import lu.bribevan.validator.app.dialog.ConfirmDialog;
import lu.bribevan.validator.content.res.ResourcesUtils;
import lu.bribevan.validator.log.CNSLog;
import lu.bribevan.validator.runtime.ProcessQueue;
import lu.bribevan.validator.service.account.AccountService;
import lu.bribevan.validator.view.AutoView;

public final class SetPasswordActivity extends CNSActivity
{

    @AutoView
    EditText pass_1;

    @AutoView
    EditText pass_2;

    @NonNull
    @AutoView
    View set_pass;

    @NonNull
    @AutoView
    SwipeRefreshLayout swiperefresh;

    @Override
    protected SwipeRefreshLayout getLoadingSwipe()
    {
        return this.swiperefresh;
    }

    @Override
    protected int getContentLayoutId()
    {
        return R.layout.activity_set_password;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        this.set_pass.setOnClickListener(view ->
        {
            String password, confirmation;
            password = this.pass_1.getText()
                    .toString();
            confirmation = this.pass_2.getText()
                    .toString();
            // Only equality is checked, so two empty fields count as matching and are sent; a
            // mismatch shows an error and sends no request.
            if(password.equals(confirmation))
            {

                this.setPassword(password);

            }
            else
            {

                this.showErrorMessage(this.getString(R.string.both_passwords_to_not_match_please_check));

            }
        });

    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP closes the activation screens above MainActivity, and the extra asks
     * MainActivity to go to login.
     */
    private void unwindToMainScreen()
    {
        this.startActivity(
                new Intent(this, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra(MainActivity.EXTRA_NAVIGATE_TO_LOGIN, true)
        );
        this.finish();
    }

    private void setPassword(String password)
    {

        this.beginLoad();
        ProcessQueue.sharedQueue()
                .enqueue(this.getUuid(), () -> AccountService.getInstance()
                        .setCurrentActivationPassword(password))
                .consume(b ->
                {
                    this.endLoad();
                    // Runs only after the password request succeeded; on failure the handle branch
                    // runs instead and this call is skipped.
                    AccountService.getInstance().deleteCurrentActivation();
                    this.showDialog(new ConfirmDialog.Builder()
                            .setTitleIcon(ResourcesUtils.getDrawable(this, R.drawable.cns_logo))
                            .setTitle(this.getString(R.string.app_name))
                            .setMessage(this.getString(R.string.your_account_has_been_successfully_created_please_login_with_your_matricule_and_password_to_proceed))
                            .setPositiveOnly(true)
                            .setPositiveColor(ResourcesUtils.getColor(this, R.color.cns_light_green))
                            .setPositiveButton(this.getString(R.string.close))
                            .setPositiveClick(x -> this.unwindToMainScreen())
                            .setOnDismissCallback(this::unwindToMainScreen)
                            .build());
                }).handle(e ->
        {
            this.endLoad();
            CNSLog.e(e);
            this.showErrorMessage(e);
        }).execute();

    }

}
