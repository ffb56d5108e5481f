/*
 * Lets the user pick a language from LanguageAdapter and apply it. A list tap only records the
 * selection in the adapter. The set_language view builds a Locale from the chosen code, stores it
 * through CNSValidatorApp, then returns to MainActivity with CLEAR_TOP before finishing.
 */
package lu.bribevan.validator.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Locale;

import lu.bribevan.validator.R;
import lu.bribevan.validator.app.CNSValidatorApp;
import lu.bribevan.validator.app.adapter.LanguageAdapter;
import lu.bribevan.validator.view.AutoView;

public final class LanguageSelectActivity extends CNSActivity
{
    @AutoView ListView list;
    @AutoView View set_language;
    @AutoView SwipeRefreshLayout swiperefresh;

    @Override
    protected SwipeRefreshLayout getLoadingSwipe()
    {
        return swiperefresh;
    }

    private LanguageAdapter getAdapter()
    {
        return (LanguageAdapter) list.getAdapter();
    }

    @Override
    protected void onCreate(Bundle state)
    {
        super.onCreate(state);

        list.setAdapter(new LanguageAdapter(this));

        list.setOnItemClickListener((parent, view, pos, id) -> getAdapter().selectItem(pos));
        set_language.setOnClickListener(view -> setLocaleAndFinish());
    }

    private void setLocaleAndFinish()
    {
        // Uses whatever code the adapter reports as selected. The Locale is built from that
        // language code alone, with no country.
        CNSValidatorApp.getContext().setUserLocale(new Locale(getAdapter().getSelectedLanguageCode()));

        startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    @Override
    protected int getContentLayoutId()
    {
        return R.layout.activity_language_select;
    }

    @Override
    protected boolean isLoadingSwipeInteractive()
    {
        return false;
    }
}
