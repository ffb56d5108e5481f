/*
 * Base screen that shows a terms document through WebViewActivity and lets the user accept it when
 * the caller supplies terms. Callers launch it with CGU_RESULT_CONTRACT. onCreate rebuilds
 * CustomerTerms from the EXTRA_CUSTOMER_TERMS JSON and decides whether the accept button is
 * offered. Pressing the button runs the subclass's acceptTerms on the shared ProcessQueue and, on
 * success, finishes with RESULT_OK; closing the page sets RESULT_CANCELED instead.
 */
package lu.bribevan.validator.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;

import lu.bribevan.validator.R;
import lu.bribevan.validator.lang.util.ObjectUser;
import lu.bribevan.validator.log.CNSLog;
import lu.bribevan.validator.runtime.ProcessQueue;
import lu.bribevan.validator.service.account.CustomerTerms;
import lu.bribevan.validator.view.AutoView;

import org.json.JSONObject;

/**
 * Base initializer for the content of User accepted CGU.
 *
 * @see android.app.Activity
 */
public abstract class CGUContentActivity extends WebViewActivity {
    public static final ActivityResultContract<Intent, Boolean> CGU_RESULT_CONTRACT =
            new ActivityResultContract<Intent, Boolean>() {

                @Override
                public Boolean parseResult(int resultCode, @Nullable Intent intent) {
                    // Only RESULT_OK maps to true; RESULT_CANCELED from onClose or a back press,
                    // or any other code, reads as false.
                    return (resultCode == Activity.RESULT_OK);
                }

                @NonNull
                @Override
                public Intent createIntent(@NonNull Context context, Intent input) {
                    // The caller's intent is returned untouched, so the caller chooses which
                    // concrete subclass to open.
                    return input;
                }
            };

    /**
     * Extra keys are prefixed with this class's name to keep them distinct from other extras on
     * the same intent.
     */
    public static final String EXTRA_VIEW_ONLY = CGUContentActivity.class.getName() + ".EXTRA_VIEW_ONLY";
    public static final String EXTRA_CUSTOMER_TERMS = CGUContentActivity.class.getName() + ".EXTRA_CUSTOMER_TERMS";

    @AutoView
    private SwipeRefreshLayout swiperefresh;
    @AutoView
    private Button accept;
    CustomerTerms customerTerms;

    protected Button getAccept() {
        return accept;
    }

    @Override
    protected SwipeRefreshLayout getLoadingSwipe() {
        return swiperefresh;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ObjectUser.useNonNull(getIntent().getStringExtra(EXTRA_CUSTOMER_TERMS), (json) -> {
            try {
                // Malformed JSON is rethrown unchecked, so onCreate fails rather than showing
                // terms it cannot submit.
                customerTerms = new CustomerTerms(new JSONObject(json));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The accept button is suppressed for view-only launches and also when no terms were
        // passed, since acceptTerms needs a CustomerTerms. INVISIBLE alone would keep its space,
        // so its height is also set to zero to collapse it.
        if ((getIntent().getBooleanExtra(EXTRA_VIEW_ONLY, false)) || (customerTerms == null)) {
            accept.setVisibility(View.INVISIBLE);
            ObjectUser.useObject(accept.getLayoutParams(), (p) -> {
                p.height = 0;
                accept.setLayoutParams(p);
            });
        } else {
            accept.setOnClickListener((v) -> {
                acceptTerms();
            });
        }
    }

    private void finishWithWarning(String warning) {
        CNSLog.w("OTPActivity", warning);
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onClose() {
        super.onClose();
        // Marks the result as cancelled so the launching contract yields false.
        setResult(Activity.RESULT_CANCELED);
    }

    private void acceptTerms() {
        beginLoad();
        ProcessQueue.sharedQueue()
                .enqueue(getUuid(), () -> acceptTerms(customerTerms))
                .consume((v) -> {
                    endLoad();
                    // setResult must come before finish for parseResult to see RESULT_OK.
                    setResult(Activity.RESULT_OK, new Intent());
                    finish();
                }).handle((e) -> {
                    endLoad();
                    CNSLog.e(e);
                    showErrorMessage(e);
                }).execute();
    }

    /**
     * Subclass hook that runs as the queued task. Its boolean return reaches consume but is not
     * checked there, so only a thrown exception, such as IOException, leads to the error banner
     * instead of RESULT_OK.
     */
    protected abstract boolean acceptTerms(CustomerTerms customerTerms) throws IOException;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_cgu_content;
    }
}
