/*
 * Shows a list of licenses read from a JSON array in a raw resource and opens a chosen one as a
 * generated HTML page. onResume calls fillList, which parses the array through the shared
 * ProcessQueue and installs a LicenseAdapter. A tapped row hands its JSONObject to showLicense.
 * showLicense loads the raw resource named by that entry, puts it into an HTML template, writes
 * the result to app storage and opens its file URI in WebViewActivity. Both paths call beginLoad
 * first and call endLoad in both their success and error callbacks.
 */
package lu.bribevan.validator.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import lu.bribevan.validator.R;
import lu.bribevan.validator.app.CNSValidatorApp;
import lu.bribevan.validator.app.adapter.LicenseAdapter;
import lu.bribevan.validator.lang.util.IOUtil;
import lu.bribevan.validator.log.CNSLog;
import lu.bribevan.validator.runtime.ProcessQueue;
import lu.bribevan.validator.view.AutoView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LicenseViewActivity extends CNSActivity {

    @AutoView
    ListView list;

    @AutoView
    SwipeRefreshLayout swiperefresh;

    public SwipeRefreshLayout getSwiperefresh() {
        return swiperefresh;
    }

    /**
     * The cast holds only after fillList has installed a LicenseAdapter, and there are rows to
     * click only after that too.
     */
    private LicenseAdapter getAdapter() {
        return (LicenseAdapter) list.getAdapter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list.setOnItemClickListener((parent, itemView, position, id) -> showLicense(getAdapter().getLicenseItem(position)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so the array is parsed again and the adapter is replaced each
        // time the screen comes back.
        fillList();
    }

    void showLicense(JSONObject license) {
        beginLoad();
        ProcessQueue
                .sharedQueue()
                .enqueue(getUuid(), () -> {
                    try {
                        // getString throws JSONException when "raw_file" is absent; the catch
                        // below rethrows it as an IOException so it reaches handle.
                        String raw_file = license.getString("raw_file");
                        // The resource is looked up by name at run time. getIdentifier returns 0
                        // for an unknown name, and opening id 0 throws, which also ends in handle.
                        String content = IOUtil.readText(getResources().openRawResource(getResources().getIdentifier(raw_file, "raw", getPackageName())));
                        // For a raw_file of "mit", the page is written to the app's files
                        // directory as mit.html, overwriting any earlier copy.
                        File outputFile = new File(getFilesDir(), raw_file + ".html");
                        // The whole license text goes into one paragraph inside one section, which
                        // replaces the ${image_sections} placeholder of document_content_template.
                        IOUtil.writeText(new FileOutputStream(outputFile), IOUtil.readText(CNSValidatorApp.getContext().getResources().openRawResource(R.raw.document_content_template)).replace("${image_sections}", "<section><p>" + content + "</p></section>"));
                        return Uri.parse(outputFile.toURI().toString());
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                })
                .consume(uri -> {
                    endLoad();
                    startActivity(
                            new Intent(this, WebViewActivity.class)
                                    .putExtra(WebViewActivity.EXTRA_WEB_URL, uri.toString())
                                    .putExtra(WebViewActivity.EXTRA_WEB_TITLE, license.optString("itemName"))
                    );
                })
                .handle(e -> {
                    endLoad();
                    CNSLog.e(e);
                    showErrorMessage(e);
                })
                .execute();
    }

    void fillList() {
        beginLoad();
        ProcessQueue
                .sharedQueue()
                .enqueue(getUuid(), () -> {
                    try {
                        return new JSONArray(IOUtil.readText(getResources().openRawResource(R.raw.license)));
                    } catch (JSONException e) {
                        // A malformed license resource becomes an IOException, so the error
                        // callback logs it and shows it.
                        throw new IOException(e);
                    }
                })
                .consume(array -> {
                    endLoad();
                    list.setAdapter(new LicenseAdapter(this, array));
                })
                .handle(e -> {
                    endLoad();
                    CNSLog.e(e);
                    showErrorMessage(e);
                })
                .execute();
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_licenses;
    }
}
