/*
 * Lists license entries from a JSON array, one row per element, each titled with that element's
 * "itemName". Elements are read through getLicenseItem each time a row is bound. An element that
 * cannot be read as a JSON object yields null, and getView then returns an empty placeholder view.
 */
package lu.bribevan.validator.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import lu.bribevan.validator.R;
import lu.bribevan.validator.log.CNSLog;
import lu.bribevan.validator.view.AutoView;
import lu.bribevan.validator.view.RecyclingView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LicenseAdapter extends BaseAdapter {

    final JSONArray licenseArray;
    final Context context;

    public LicenseAdapter(final Context context, final JSONArray licenseArray) {
        super();

        this.licenseArray = licenseArray;
        this.context = context;
    }

    @Override
    public int getCount() {
        return licenseArray.length();
    }

    @Override
    public Object getItem(final int position) {
        return getLicenseItem(position);
    }

    public JSONObject getLicenseItem(final int position) {
        try {
            // Throws JSONException when the element is missing or is not an object. The exception
            // is logged and null is returned, so getItem can also return null.
            return licenseArray.getJSONObject(position);
        } catch (JSONException e) {
            CNSLog.e(e);
        }

        return null;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final JSONObject item = getLicenseItem(position);
        if (item != null) {
            return new LicenseItem(context, convertView)
                    .setTitle(item.optString("itemName"))
                    .getView();
        }
        // The placeholder is a fresh plain View rather than the item layout, so convertView is not
        // reused for it.
        return new View(context);
    }

    private static final class LicenseItem extends RecyclingView {

        @AutoView
        TextView license_name;

        LicenseItem(final Context context, final View recycleView) {
            super(context, recycleView);
        }

        LicenseItem setTitle(final String title) {
            license_name.setText(title);
            return this;
        }

        @Override
        protected int getMainLayoutId() {
            return R.layout.item_license;
        }
    }
}
