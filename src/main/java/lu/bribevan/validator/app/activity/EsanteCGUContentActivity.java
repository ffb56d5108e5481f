/*
 * Terms screen whose accept button stays disabled until the web view has been scrolled almost to
 * its end. Acceptance is sent for the current activation's SSN.
 */
package lu.bribevan.validator.app.activity;

import android.os.Bundle;

import java.io.IOException;

import lu.bribevan.validator.R;
import lu.bribevan.validator.service.account.AccountService;
import lu.bribevan.validator.service.account.CustomerTerms;

public final class EsanteCGUContentActivity extends CGUContentActivity
{
    @Override
    protected void onCreate(Bundle state)
    {
        super.onCreate(state);

        getAccept().setText(getString(R.string.accept_esante_terms));
        getAccept().setEnabled(false);
        webview.setScrollCallback((view, newX, newY, oldX, oldY) ->
        {
            // The scrollable range in pixels is content height times scale and density, minus the
            // view height and one density unit. Example: content 1000, scale 1, density 2 and
            // height 800 give 1198. A newY of 1163 gives a ratio of 0.97, which enables the
            // button, and nothing here disables it again.
            float maxScrollHeight = view.getContentHeight() * view.getScaleY() * getResources().getDisplayMetrics().density - view.getHeight() - getResources().getDisplayMetrics().density;

            float ratio = Math.min(newY / maxScrollHeight, 1f);
            if(ratio >= 0.97f)
            {
                getAccept().setEnabled(true);
            }
        });
    }

    @Override
    protected boolean acceptTerms(CustomerTerms terms) throws IOException
    {
        return AccountService.getInstance().acceptEsanteCustomerTerms(
                AccountService.getInstance().currentActivation().getSsn(), terms);
    }
}
