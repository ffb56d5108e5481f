/*
 * Shows one document in the inherited web view and lets the user submit it. The document arrives
 * as a JSON string under EXTRA_DOCUMENT. If that extra is missing or cannot be parsed, the screen
 * finishes at once with RESULT_CANCELED. A successful submission finishes with RESULT_OK and a
 * localized confirmation under RESULT_EXTRA_MESSAGE, which DocumentsActivity shows when it
 * resumes.
 */
package lu.bribevan.validator.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import lu.bribevan.validator.R;
import lu.bribevan.validator.app.dialog.DialogUtil;
import lu.bribevan.validator.log.CNSLog;
import lu.bribevan.validator.runtime.ProcessQueue;
import lu.bribevan.validator.service.document.Document;
import lu.bribevan.validator.service.document.DocumentService;
import lu.bribevan.validator.view.AutoView;

import org.json.JSONObject;

public final class DocumentContentActivity extends WebViewActivity
{
    /**
     * Both extra keys are prefixed with the class name so they stay distinct from other classes'
     * keys.
     */
    public final static String EXTRA_DOCUMENT = DocumentContentActivity.class.getName() + ".EXTRA_DOCUMENT";
    public final static String RESULT_EXTRA_MESSAGE = DocumentContentActivity.class.getName() + ".RESULT_EXTRA_MESSAGE";

    Document document;

    @AutoView Button submit;
    @AutoView SwipeRefreshLayout swiperefresh;

    @Override
    protected SwipeRefreshLayout getLoadingSwipe()
    {
        return swiperefresh;
    }

    @Override
    protected void onCreate(Bundle state)
    {
        super.onCreate(state);

        if (getIntent() != null)
        {
            String documentString = getIntent().getStringExtra(EXTRA_DOCUMENT);

            if (documentString != null)
            {
                try
                {
                    this.document = new Document(new JSONObject(documentString));
                }
                catch (Exception e)
                {
                    // The return stops setup here, so the submit button is never wired to a null
                    // document.
                    finishWithWarning(e.toString());
                    return;
                }

                // Reached only with a parsed document. The label names the document's third party,
                // and a click asks for confirmation before submitDocument runs.
                submit.setText(getString(R.string.send_document_to_, document.getThirdPartyName()));
                submit.setOnClickListener(v ->
                        DialogUtil.showSubmitDialog(this, document, button -> submitDocument())
                );
                return;
            }
        }

        // Covers both a null intent and an intent that lacks the document extra.
        finishWithWarning("Missing required extras");
    }

    private void finishWithWarning(String message)
    {
        CNSLog.w("OTPActivity", message);
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * The loading indicator starts before the queued submit and is stopped in both callbacks. On
     * failure the screen stays open, so the user can try again.
     */
    private void submitDocument()
    {
        ProcessQueue.sharedQueue().attachReceiver(getUuid());
        beginLoad();

        ProcessQueue.sharedQueue()
                .enqueue(getUuid(), () -> DocumentService.getInstance().submitDocument(document))
                .consume(v ->
                {
                    endLoad();
                    setResult(Activity.RESULT_OK, new Intent().putExtra(RESULT_EXTRA_MESSAGE, getString(R.string.document_sent)));
                    finish();
                })
                .handle(e ->
                {
                    endLoad();
                    CNSLog.e(e);
                    showErrorMessage(e);
                })
                .execute();
    }

    @Override
    protected int getContentLayoutId()
    {
        return R.layout.activity_document_content;
    }
}
