package lu.bribevan.validator.app.activity;

import java.io.IOException;

import lu.bribevan.validator.service.account.AccountService;
import lu.bribevan.validator.service.account.CustomerTerms;

/**
 * Creates the content for the User accepted CNS CGU.
 *
 * @see android.app.Activity
 */
public final class CNSCGUContentActivity extends CGUContentActivity {

    /**
     * Delegates to AccountService. The returned boolean is ignored by
     * CGUContentActivity.acceptTerms().
     */
    @Override
    protected boolean acceptTerms(CustomerTerms customerTerms) throws IOException {
        return AccountService.getInstance().acceptCNSCustomerTerms(customerTerms);
    }
}
