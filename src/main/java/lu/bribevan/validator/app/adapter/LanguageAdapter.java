/*
 * Lists the app's languages and tracks which one is selected. It reads two parallel resource
 * arrays: app_locales holds language codes and app_languages holds display names at the same
 * index, so both must have the same length and order. The selection starts at the current locale's
 * language, changes through selectItem, and is read back as a code with getSelectedLanguageCode.
 */
package lu.bribevan.validator.app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import lu.bribevan.validator.R;
import lu.bribevan.validator.content.res.ResourcesUtils;
import lu.bribevan.validator.lang.util.CollectionsUtil;
import lu.bribevan.validator.view.AutoView;
import lu.bribevan.validator.view.RecyclingView;

public final class LanguageAdapter extends BaseAdapter {

    final String [] appLoc;
    final String [] appLang;
    final Context context;

    int selectedLocIndex;

    public LanguageAdapter(final Context context) {
        super();

        this.context = context;
        this.appLoc = context.getResources().getStringArray(R.array.app_locales);
        this.appLang = context.getResources().getStringArray(R.array.app_languages);
        // Finds the index of the code equal to the current locale's language, such as "fr" for a
        // French locale. A code with a region part, such as "fr-LU", never matches getLanguage().
        this.selectedLocIndex = CollectionsUtil.indexOf(appLoc, localeCode -> ResourcesUtils.getCurrentLocale(context).getLanguage().equals(localeCode));

        // Construction fails when the current language is not listed, so an adapter never exists
        // without a valid selection.
        if (this.selectedLocIndex < 0) {
            throw new IndexOutOfBoundsException();
        }
    }

    @Override
    public int getCount() {
        return appLang.length;
    }

    @Override
    public Object getItem(final int position) {
        return appLang[position];
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        return new LanguageItem(context, convertView)
                .setLanguage(appLang[position])
                .setChecked(position == selectedLocIndex)
                .getView();
    }

    /**
     * The position is not checked; an out-of-range value makes getSelectedLanguageCode throw
     * later.
     */
    public void selectItem(final int position) {
        this.selectedLocIndex = position;
        notifyDataSetChanged();
    }

    public String getSelectedLanguageCode() {
        return appLoc[selectedLocIndex];
    }

    private static final class LanguageItem extends RecyclingView {

        @AutoView
        TextView  lang_name;
        @AutoView
        View      check;

        protected LanguageItem(final Context context, final View recycleView) {
            super(context, recycleView);
        }

        LanguageItem setLanguage(final String language) {
            this.lang_name.setText(language);
            return this;
        }

        LanguageItem setChecked(final boolean checked) {
            // INVISIBLE keeps the check mark's space, so names stay aligned whether or not a row
            // is checked.
            this.check.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
            this.lang_name.setTypeface(null, checked ? Typeface.BOLD : Typeface.NORMAL);
            return this;
        }

        @Override
        protected int getMainLayoutId() {
            return R.layout.item_language;
        }
    }
}
