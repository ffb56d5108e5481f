/*
 * Menu screen listing the CNS and Esante terms, each of which it opens read-only. Every onResume
 * reloads the latest CNS terms for the signed-in account and writes their acceptance date into
 * cns_accept_date. Tapping the CNS entry fetches those terms and their content URI in one queued
 * task, then opens CNSCGUContentActivity with a title, a version subtitle and the terms JSON.
 * Tapping the Esante entry downloads its content and opens EsanteCGUContentActivity. Both launches
 * set EXTRA_VIEW_ONLY to true, which CGUContentActivity reads to hide its accept button, and each
 * request brackets its work with beginLoad and endLoad.
 */
package lu.bribevan.validator.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.util.Locale;

import lu.bribevan.validator.R;
import lu.bribevan.validator.log.CNSLog;
import lu.bribevan.validator.runtime.ProcessQueue;
import lu.bribevan.validator.service.account.AccountService;
import lu.bribevan.validator.service.account.CustomerTerms;
import lu.bribevan.validator.view.AutoView;

public final class CGUMenuActivity extends CNSActivity {

    @AutoView
    SwipeRefreshLayout swiperefresh;
    @AutoView
    TextView cns_accept_date;
    @AutoView
    View cns_terms;
    @AutoView
    View esante_terms;

    @Override
    protected SwipeRefreshLayout getLoadingSwipe() {
        return swiperefresh;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        esante_terms.setOnClickListener((v) -> {
            requestEsanteCGU();
        });
        cns_terms.setOnClickListener((v) -> {
            try {
                // An IOException from requireAccount is rethrown unchecked rather than shown as a
                // banner.
                requestCNSCGU(AccountService.getInstance().requireAccount().getSsn());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Placed in onResume so the date is refreshed each time the menu returns to the
        // foreground, including after a terms screen closes.
        try {
            displayCNSCGUAcceptance(AccountService.getInstance().requireAccount().getSsn());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The shown text is the latest CNS terms' getDisplayAcceptanceDate, formatted into the
     * cns_terms_accepted__ resource.
     */
    void displayCNSCGUAcceptance(String ssn) {
        beginLoad();
        ProcessQueue.sharedQueue().enqueue(getUuid(), () -> AccountService.getInstance().requestLatestCnsCGU(ssn))
                .consume((r) -> {
                    endLoad();
                    cns_accept_date.setText(
                            getString(R.string.cns_terms_accepted__,
                                    r.getDisplayAcceptanceDate()
                            )
                    );
                }).handle((t) -> {
                    CNSLog.e(t);
                    showErrorMessage(t);
                    endLoad();
                }).execute();
    }

    void requestCNSCGU(String ssn) {
        // A one-element holder lets the queued lambda store the terms for the consume callback,
        // since captured locals must be effectively final. Both requests share one task, so the
        // version shown matches the content fetched.
        CustomerTerms[] termsHolder = new CustomerTerms[1];
        beginLoad();
        ProcessQueue.sharedQueue()
                .enqueue(getUuid(), () -> {
                    termsHolder[0] = AccountService.getInstance().requestLatestCnsCGU(ssn);
                    return AccountService.getInstance().requestCNSCGUContent(termsHolder[0]);
                })
                .consume((uri) -> {
                    endLoad();
                    startActivity(new Intent(this, CNSCGUContentActivity.class)
                            .putExtra(WebViewActivity.EXTRA_WEB_URL, uri.toString())
                            .putExtra(WebViewActivity.EXTRA_WEB_TITLE, getString(R.string.cns_terms))
                            .putExtra(WebViewActivity.EXTRA_WEB_SUBTITLE,
                                    String.format(Locale.US,
                                            getString(R.string.version__),
                                            termsHolder[0].getCustomerTermVersionId(),
                                            termsHolder[0].getDisplayDateFrom())
                            )
                            .putExtra(CNSCGUContentActivity.EXTRA_CUSTOMER_TERMS,
                                    termsHolder[0].toJsonObject().toString()
                            )
                            .putExtra(CGUContentActivity.EXTRA_VIEW_ONLY, true)
                    );
                })
                .handle((t) -> {
                    CNSLog.e(t);
                    showErrorMessage(t);
                    endLoad();
                })
                .execute();
    }

    /**
     * Unlike the CNS path, no CustomerTerms or subtitle are sent; only the page, the title, the
     * share PDF and the view-only flag are passed.
     */
    void requestEsanteCGU() {
        beginLoad();
        ProcessQueue.sharedQueue()
                .enqueue(getUuid(), () -> AccountService.getInstance().requestEsanteCGUContent())
                .consume((d) -> {
                    endLoad();
                    startActivity(new Intent(this, EsanteCGUContentActivity.class)
                            .putExtra(WebViewActivity.EXTRA_WEB_URL, d.getImageWrapPageFile().toString())
                            .putExtra(WebViewActivity.EXTRA_WEB_TITLE, getString(R.string.esante_terms))
                            .putExtra(CGUContentActivity.EXTRA_VIEW_ONLY, true)
                            .putExtra(WebViewActivity.EXTRA_WEB_SHARE_CONTENT, d.getPdfFile().toString())
                    );
                })
                .handle((e) -> {
                    CNSLog.e(e);
                    showErrorMessage(e);
                    endLoad();
                })
                .execute();
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_cgu_menu;
    }
}
