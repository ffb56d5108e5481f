/*
 * Lists the user's documents from DocumentService and splits them into three sections chosen by
 * the selector: not transmitted, transmitted, or all. Every resume reloads the list. A successful
 * load then fetches the auto-submit setting, so the switch shows the server's state only after
 * both requests finish. Tapping an entry fetches its content and opens DocumentContentActivity for
 * untransmitted documents or WebViewActivity otherwise, and either result comes back through
 * documentViewLauncher. Background requests go through ProcessQueue keyed by getUuid(), and each
 * pairs beginLoad with an endLoad on both its success and failure paths.
 */
package lu.bribevan.validator.app.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.widget.SwitchCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import lu.bribevan.validator.R;
import lu.bribevan.validator.app.adapter.DocumentsAdapter;
import lu.bribevan.validator.app.dialog.DialogUtil;
import lu.bribevan.validator.content.res.ResourcesUtils;
import lu.bribevan.validator.lang.util.CollectionsUtil;
import lu.bribevan.validator.lang.util.ObjectUser;
import lu.bribevan.validator.log.CNSLog;
import lu.bribevan.validator.runtime.ProcessQueue;
import lu.bribevan.validator.service.ServiceUtils;
import lu.bribevan.validator.service.document.AutoSubmitState;
import lu.bribevan.validator.service.document.Document;
import lu.bribevan.validator.service.document.DocumentService;
import lu.bribevan.validator.view.AutoView;
import lu.bribevan.validator.view.SectionSelector;
import lu.bribevan.validator.view.TouchInterceptListView;

public final class DocumentsActivity extends CNSActivity
{
    /**
     * Bundle key for the list view's scroll state, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private final static String LIST_STATE = DocumentContentActivity.class.toString() + ".LIST_STATE";

    /**
     * Selector positions. updateListHint and updateAdapter both switch on them, and an index
     * outside 0 to 2 changes neither the hint nor the adapter.
     */
    private final static int INDEX_NOT_TRANSMITTED = 0;
    private final static int INDEX_TRANSMITTED = 1;
    private final static int INDEX_ALL = 2;

    @AutoView TouchInterceptListView list;
    @AutoView SectionSelector selector;
    @AutoView SwipeRefreshLayout swiperefresh;
    @AutoView TextView list_hint;
    @AutoView SwitchCompat autosubmit;
    @AutoView Button myguichet_app;

    /**
     * Auto-submit setting last received from the service. It stays null until
     * requestAutoSubmitState succeeds, and while it is null, toggling the switch sends nothing.
     */
    AutoSubmitState autoSubmitState;

    /**
     * Registered in onCreate because the AndroidX result API requires registration before the
     * activity is started.
     */
    ActivityResultLauncher<Intent> documentViewLauncher;

    /**
     * Unfiltered documents from the latest load. Every section adapter is built from this list, so
     * switching sections needs no new request.
     */
    List<Document> documents = new ArrayList<>();

    @Override
    protected SwipeRefreshLayout getLoadingSwipe()
    {
        return swiperefresh;
    }

    /**
     * The cast holds because every setAdapter call in this class passes a DocumentsAdapter.
     */
    private DocumentsAdapter getAdapter()
    {
        return (DocumentsAdapter) list.getAdapter();
    }

    @Override
    protected void onCreate(Bundle state)
    {
        super.onCreate(state);

        swiperefresh.setOnRefreshListener(this::loadDocuments);

        // A section change only re-filters the cached documents and rebuilds the adapter.
        selector.setSelectionChangedListener((oldIndex, newIndex) ->
        {
            updateListHint();
            updateAdapter();
        });

        updateListHint();

        // The first adapter wraps the still-empty list until loadDocuments completes. Clicks
        // resolve through the current adapter, not documents, because in a filtered section the
        // position refers to the filtered list.
        list.setAdapter(new DocumentsAdapter(this, documents));
        list.setOnItemClickListener((parent, view, pos, id) -> showDocument(getAdapter().getDocument(pos)));

        // Scroll state is restored only when the saved bundle and its LIST_STATE entry are both
        // present, so a fresh start skips it.
        ObjectUser.<Bundle, RuntimeException>useNonNull(state, saved ->

                ObjectUser.useNonNull(saved.<Parcelable>getParcelable(LIST_STATE), listState ->
                        list.onRestoreInstanceState(listState)));

        // Starts with the switch unchecked and inert until the server's state arrives.
        updateAutoSubmit(null);

        documentViewLauncher = registerForActivityResult(showDocumentContract, intent ->
        {
            // The pass-through contract hands over the raw result intent. It is null when the
            // viewer finished without data, for example when DocumentContentActivity cancels for a
            // missing extra.
            if (intent != null)
            {
                ObjectUser.useNonNull(intent.getData(), DocumentsActivity.this::cleanupDocument);

                // The confirmation from a successful submit is passed to scheduleResumeTask rather
                // than shown directly. It uses the same blue-on-white style as the other
                // confirmations.
                ObjectUser.useNonNull(intent.getStringExtra(DocumentContentActivity.RESULT_EXTRA_MESSAGE), message ->
                        scheduleResumeTask(() ->
                                showMessage(message, getResources().getColor(R.color.cns_blue), Color.WHITE, null)));
            }
        });

        // Opens one of two resource URLs, depending on whether the package checked by
        // myGuichetAppInstalled is present.
        myguichet_app.setOnClickListener(view -> {
          if (myGuichetAppInstalled()) {
              openUri(ServiceUtils.getResString(R.string._url_guichet_lu_app_installed));
          } else {
              openUri(ServiceUtils.getResString(R.string._url_guichet_lu_app_not_installed));
          }
        });
    }

    /**
     * Presence is tested by asking PackageManager for the package info. NameNotFoundException is
     * treated as not installed.
     */
    private boolean myGuichetAppInstalled() {
        String packageName = "lu.etat.fp.gun.android";
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * If no app can view the URI, the failure is logged and a generic internal-error message is
     * shown instead of crashing.
     */
    private void openUri(String uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            CNSLog.e(e);
            showErrorMessage(getString(R.string.an_internal_error_occurred));
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Reloading on every resume also refreshes the list after returning from the document
        // viewer.
        loadDocuments();
    }

    @Override
    protected void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        state.putParcelable(LIST_STATE, list.onSaveInstanceState());
    }

    private void updateListHint()
    {
        switch (selector.getSelectedIndex())
        {
            case INDEX_ALL:
                list_hint.setText(ResourcesUtils.getString(this, R.string.my_documents));
                break;

            case INDEX_NOT_TRANSMITTED:
                list_hint.setText(ResourcesUtils.getString(this, R.string.documents_non_transmis_a_ma_caisse_de_maladie));
                break;

            case INDEX_TRANSMITTED:
                list_hint.setText(ResourcesUtils.getString(this, R.string.documents_transmis_a_ma_caisse_de_maladie));
                break;
        }
    }

    /**
     * Replaces the cached list instead of changing it, then rebuilds the adapter for the current
     * section.
     */
    private void updateDocuments(List<Document> documents)
    {
        this.documents = documents;
        updateAdapter();
    }

    /**
     * A new adapter is created on every call, so the send listener is attached again each time.
     * Example: 5 documents of which 2 are transmitted give 3 rows in the not-transmitted section,
     * 2 in transmitted and 5 in all.
     */
    private void updateAdapter()
    {
        switch (selector.getSelectedIndex())
        {
            case INDEX_ALL:
                list.setAdapter(new DocumentsAdapter(this, documents));
                break;

            case INDEX_NOT_TRANSMITTED:
                list.setAdapter(new DocumentsAdapter(this, CollectionsUtil.filter(documents,
                            document -> ! document.getSharingStatusEvent().isTransmitted())));
                break;

            case INDEX_TRANSMITTED:
                list.setAdapter(new DocumentsAdapter(this, CollectionsUtil.filter(documents,
                            document -> document.getSharingStatusEvent().isTransmitted())));
                break;
        }

        getAdapter().setDocumentSendListener(document ->
                DialogUtil.showSubmitDialog(this, document, vw -> submitDocument(document)));
    }

    private void updateAutoSubmit(AutoSubmitState as)
    {
        // The listener is removed before setChecked so this programmatic change does not call
        // putAutoSubmitState, then attached again. A null state leaves the switch unchecked.
        autosubmit.setOnCheckedChangeListener(null);

        autoSubmitState = as;
        autosubmit.setChecked(as != null && as.getMHState());

        // A user toggle changes the shared autoSubmitState in place and sends the whole object to
        // the service.
        autosubmit.setOnCheckedChangeListener((button, checked) -> {
            if (autoSubmitState != null)
            {
                autoSubmitState.setMHState(checked);
                putAutoSubmitState(autoSubmitState);
            }
        });
    }

    /**
     * Called only after a successful document load. Its result replaces the switch state through
     * updateAutoSubmit.
     */
    private void requestAutoSubmitState()
    {
        beginLoad();
        ProcessQueue.sharedQueue()
                .enqueue(getUuid(), () -> DocumentService.getInstance().getAutoSubmitState())
                .consume(as -> {
                    endLoad();
                    updateAutoSubmit(as);
                })

                .handle(e -> {
                    CNSLog.e(e);
                    showErrorMessage(e);
                    endLoad();
                })
                .execute();
    }

    private void putAutoSubmitState(AutoSubmitState as)
    {
        beginLoad();
        ProcessQueue.sharedQueue()
                .enqueue(getUuid(), () -> DocumentService.getInstance().putAutoSubmitState(as))
                .consume(v -> {
                    endLoad();
                    // The message follows the switch's checked state when the request completes,
                    // not the object that was sent.
                    if (autosubmit.isChecked())
                    {
                        showMessage(getString(R.string.les_documents_seront_dorenavant_envoyes_automatiquement_a_votre_caisse),
                                getResources().getColor(R.color.cns_blue), Color.WHITE, null);
                    }
                    else
                    {
                        showMessage(getString(R.string.les_documents_ne_seront_plus_envoyes_automatiquement_a_votre_caisse),
                                getResources().getColor(R.color.cns_blue), Color.WHITE, null);
                    }
                })

                .handle(e -> {
                    CNSLog.e(e);
                    showErrorMessage(e);
                    endLoad();
                })
                .execute();
    }

    private void loadDocuments()
    {
        beginLoad();

        ProcessQueue.sharedQueue()
                .enqueue(getUuid(), () -> DocumentService.getInstance().requestDocuments())
                .consume(list -> {
                    // endLoad runs before requestAutoSubmitState starts its own load, so the two
                    // requests run one after the other.
                    endLoad();
                    updateDocuments(list);
                    requestAutoSubmitState();
                })

                .handle(e -> {
                    CNSLog.e(e);
                    showErrorMessage(e);
                    endLoad();
                })
                .execute();
    }

    /**
     * Content is fetched before any screen opens. The descriptor supplies the image page shown in
     * the web view and the PDF passed as share content.
     */
    private void showDocument(Document document)
    {
        beginLoad();

        ProcessQueue.sharedQueue()
                .enqueue(getUuid(), () -> DocumentService.getInstance().requestDocumentContent(document))
                .consume(contentDescriptor -> {
                    endLoad();
                    // Untransmitted documents carry their JSON form so DocumentContentActivity can
                    // submit them. Both branches launch through documentViewLauncher, so either
                    // result reaches the callback registered in onCreate.
                    if (! document.getSharingStatusEvent().isTransmitted())
                    {
                            documentViewLauncher.launch(
                                    new Intent(this, DocumentContentActivity.class)
                                    .putExtra(WebViewActivity.EXTRA_WEB_URL, contentDescriptor.getImageWrapPageFile().toString())
                                    .putExtra(WebViewActivity.EXTRA_WEB_TITLE, document.getDisplayTitle())
                                    .putExtra(WebViewActivity.EXTRA_WEB_SUBTITLE, document.getDisplayDate())
                                    .putExtra(WebViewActivity.EXTRA_WEB_SHARE_CONTENT, contentDescriptor.getPdfFile().toString())
                                    .putExtra(DocumentContentActivity.EXTRA_DOCUMENT, document.toJsonObject().toString()));
                    }
                    else
                    {
                            documentViewLauncher.launch(
                                    new Intent(this, WebViewActivity.class)
                                    .putExtra(WebViewActivity.EXTRA_WEB_URL, contentDescriptor.getImageWrapPageFile().toString())
                                    .putExtra(WebViewActivity.EXTRA_WEB_TITLE, document.getDisplayTitle())
                                    .putExtra(WebViewActivity.EXTRA_WEB_SUBTITLE, document.getDisplayDate())
                                    .putExtra(WebViewActivity.EXTRA_WEB_SHARE_CONTENT, contentDescriptor.getPdfFile().toString()));
                    }
                })

                .handle(e -> {
                    CNSLog.e(e);
                    showErrorMessage(e);
                    endLoad();
                })
                .execute();
    }

    /**
     * Failures here are only logged, and the user sees no message.
     */
    private void cleanupDocument(Uri data)
    {
        ProcessQueue.sharedQueue().attachReceiver(getUuid());
        beginLoad();

        ProcessQueue.sharedQueue()
                .enqueue(getUuid(), () -> DocumentService.getInstance().cleanDocumentData(data))
                .consume(v -> endLoad())
                .handle(e ->
                {
                    CNSLog.e(e);
                    endLoad();
                })
                .execute();
    }

    private void submitDocument(Document document)
    {
        ProcessQueue.sharedQueue().attachReceiver(getUuid());
        beginLoad();

        ProcessQueue.sharedQueue()
                .enqueue(getUuid(), () -> DocumentService.getInstance().submitDocument(document))
                .consume(v ->
                {
                    endLoad();
                    showMessage(getString(R.string.document_sent), getResources().getColor(R.color.cns_blue), Color.WHITE, null);
                    // Reloading after success makes the list show the document's new sharing
                    // status.
                    loadDocuments();
                })
                .handle(e ->
                {
                    endLoad();
                    CNSLog.e(e);
                    showErrorMessage(e);
                })
                .execute();
    }

    /**
     * The launched intent is used unchanged, and the result intent is returned whatever the result
     * code. The callback therefore cannot tell RESULT_OK from RESULT_CANCELED and relies on the
     * intent's contents.
     */
    private final ActivityResultContract<Intent, Intent> showDocumentContract = new ActivityResultContract<Intent, Intent>()
    {
        @Override
        public Intent createIntent(Context context, Intent intent)
        {
            return intent;
        }

        @Override
        public Intent parseResult(int rc, Intent intent)
        {
            return intent;
        }
    };

    @Override
    protected int getContentLayoutId()
    {
        return R.layout.activity_documents;
    }

    @Override
    protected boolean isLoadingSwipeInteractive()
    {
        return true;
    }
}
