/*
 * Home screen that routes menu taps to other screens or web pages and checks the signed-in
 * account's state on each resume. With an account present, onResume fetches the latest terms
 * through loadCnsCGU. Terms not yet accepted lead to loadCnsCGUContent, which opens
 * CNSCGUContentActivity through a result launcher, and a refusal there triggers logout. With no
 * account but a pending activation, control moves to IdentityValidationActivity and this screen
 * finishes. The logout item is visible only while an account exists, and logout fades it out once
 * AccountService.logout succeeds.
 */
package lu.bribevan.validator.app.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.DateFormat;
import java.util.Locale;

import lu.bribevan.validator.R;
import lu.bribevan.validator.animation.AnimationUtils;
import lu.bribevan.validator.app.dialog.ConfirmDialog;
import lu.bribevan.validator.content.res.ResourcesUtils;
import lu.bribevan.validator.lang.util.ObjectUser;
import lu.bribevan.validator.log.CNSLog;
import lu.bribevan.validator.runtime.ProcessQueue;
import lu.bribevan.validator.service.account.AccountService;
import lu.bribevan.validator.service.account.CustomerTerms;
import lu.bribevan.validator.view.AutoView;

public final class MainActivity extends CNSActivity {

    /**
     * Boolean extra; when it is true, onCreate opens the password login screen on top of this one.
     */
    public static final String EXTRA_NAVIGATE_TO_LOGIN = MainActivity.class.getName() + ".EXTRA_NAVIGATE_TO_LOGIN";

    @AutoView
    SwipeRefreshLayout swiperefresh;

    @AutoView
    View main_menu_website;

    @AutoView
    View main_menu_contact;

    @AutoView
    View invoices;

    @AutoView
    View main_menu_locations;

    @AutoView
    View main_menu_faq;

    @AutoView
    View logout;

    @AutoView
    View settings;

    /**
     * Registered in onCreate because androidx result launchers must be registered before the
     * activity is started; registering later in the lifecycle throws.
     */
    private ActivityResultLauncher<Intent> acceptCNSCGULauncher;

    @Override
    protected SwipeRefreshLayout getLoadingSwipe() {
        return swiperefresh;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        invoices.setOnClickListener(view -> {
            // Invoices need an account; without one the user is sent to the login menu instead.
            if (AccountService.getInstance().currentAccount() == null) {
                startActivity(new Intent(this, LoginMenuActivity.class));
            }
            else {
                startActivity(new Intent(this, DocumentsActivity.class));
            }
        });
        main_menu_contact.setOnClickListener(view -> startActivity(new Intent(this, ContactActivity.class)));
        main_menu_locations.setOnClickListener(view -> startWebPageActivity(ResourcesUtils.getString(this, R.string.url_locations)));
        main_menu_website.setOnClickListener(view -> startWebPageActivity(ResourcesUtils.getString(this, R.string.url_website)));
        main_menu_faq.setOnClickListener(view -> startWebPageActivity(ResourcesUtils.getString(this, R.string.url_faq)));
        // Logging out needs a confirmation, and only the positive button calls logout.
        logout.setOnClickListener(view -> showDialog(new ConfirmDialog.Builder()
                .setTitleIcon(ResourcesUtils.getDrawable(this, R.drawable.cns_logo))
                .setTitle(ResourcesUtils.getString(this, R.string.logout))
                .setPositiveColor(ResourcesUtils.getColor(this, R.color.cns_red))
                .setPositiveButton(ResourcesUtils.getString(this, R.string.yes))
                .setNegativeButton(ResourcesUtils.getString(this, R.string.no))
                .setPositiveClick(button -> logout())
                .build()
        ));
        settings.setOnClickListener(view -> startActivity(new Intent(this, SettingsActivity.class)));
        // The contract's result is a boolean acceptance flag; refusing the terms logs the user
        // out.
        acceptCNSCGULauncher = registerForActivityResult(CNSCGUContentActivity.CGU_RESULT_CONTRACT, accepted -> {
            if (!accepted) {
                // The logout is deferred through scheduleResumeTask instead of running inside the
                // result callback.
                scheduleResumeTask(this::logout);
            }
        });
        ObjectUser.useNonNull(getIntent(), intent -> {
            if (intent.getBooleanExtra(EXTRA_NAVIGATE_TO_LOGIN, false)) {
                startActivity(new Intent(this, LoginPassActivity.class));
            }
        });
    }

    /**
     * With animate true, the logout item fades in or out. With false, its alpha is set to 1 and
     * its visibility set directly, which resets any state left by an earlier fade.
     */
    void updateAccountViews(boolean animate) {
        // The callback tests the account for null itself, because both the signed-in and
        // signed-out cases change the view.
        ObjectUser.useObject(AccountService.getInstance().currentAccount(), account -> {
            if (animate) {
                if (account != null) {
                    AnimationUtils.blendIn(logout);
                }
                else {
                    // The fade-out ends with the view GONE, the same state the non-animated branch
                    // sets when there is no account.
                    AnimationUtils.blendOut(logout, View.GONE);
                }
            }
            else {
                logout.setAlpha(1.0F);
                logout.setVisibility(account == null ? View.GONE : View.VISIBLE);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // No animation on resume, so the item is already in the right state when the screen shows.
        updateAccountViews(false);
        // An account takes priority over a pending activation; at most one of the two checks runs.
        if (AccountService.getInstance().currentAccount() != null) {
            loadCnsCGU();
        }
        else if (AccountService.getInstance().currentActivation() != null) {
            checkActivation();
        }
    }

    private void loadCnsCGU() {
        beginLoad();
        ProcessQueue
                .sharedQueue()
                .enqueue(getUuid(), () -> AccountService
                        .getInstance()
                        .requestLatestCnsCGU(
                                AccountService.getInstance().requireAccount().getSsn()
                        )
                )
                .consume(terms -> {
                    // Accepted terms end the load here; otherwise the loading state stays on while
                    // loadCnsCGUContent starts its own request.
                    if (terms.isAccepted()) {
                        endLoad();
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

    private void checkActivation() {
        startActivity(
                new Intent(this, IdentityValidationActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        );
        // Finishing removes this screen, so Back does not return to it while the activation is
        // pending.
        finish();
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

    private void logout() {
        beginLoad();
        ProcessQueue
                .sharedQueue()
                .enqueue(getUuid(), () -> AccountService
                        .getInstance()
                        .logout()
                )
                .consume(loggedOut -> {
                    endLoad();
                    showMessage(
                            ResourcesUtils.getString(this, R.string.you_have_been_logged_out),
                            ResourcesUtils.getColor(this, R.color.cns_blue),
                            Color.WHITE,
                            null
                    );
                    // The logout item is faded out only after AccountService.logout succeeds; on
                    // failure it stays visible and the error is shown.
                    updateAccountViews(true);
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
        return R.layout.activity_main;
    }
}
