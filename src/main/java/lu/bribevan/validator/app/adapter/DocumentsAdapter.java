/*
 * Feeds an AdapterView with document rows and an optional trailing retry row. The items list mixes
 * Document objects with a RETRY_ITEM sentinel. getItemViewType tells them apart by identity with
 * the sentinel, and getView builds either a DocumentItem or an ItemRetry, passing convertView to
 * RecyclingView. Send buttons report the row's document through OnDocumentSendListener. The retry
 * row takes its text from setRetryText and its listener from setOnRetryClickListener, and only
 * that setter adds or removes the row.
 */
package lu.bribevan.validator.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lu.bribevan.validator.R;
import lu.bribevan.validator.content.res.ResourcesUtils;
import lu.bribevan.validator.service.document.Document;
import lu.bribevan.validator.service.document.SharingStatus;
import lu.bribevan.validator.view.AutoView;
import lu.bribevan.validator.view.RecyclingView;

public final class DocumentsAdapter extends BaseAdapter {

    private static final int    ITEM_TYPE_RETRY = 0;
    private static final int    ITEM_TYPE_DOCUMENT = 1;
    /**
     * There are two view types. Their values, 0 and 1, stay within 0..getViewTypeCount()-1 as
     * BaseAdapter requires.
     */
    private static final int[]  ITEM_TYPES = new int[]{ITEM_TYPE_RETRY,ITEM_TYPE_DOCUMENT};
    /**
     * A plain Object compares by identity, so no Document can be mistaken for this sentinel.
     */
    private static final Object RETRY_ITEM = new Object();

    private final Context           context;
    /**
     * Holds the documents copied from the constructor list plus at most one RETRY_ITEM, which is
     * always the last element.
     */
    private final ArrayList<Object> items;

    private String                  retryText;
    private View.OnClickListener    retryClickListener;
    private OnDocumentSendListener  documentSendListener;

    public interface OnDocumentSendListener {
        void onSendDocument(Document document);
    }

    public DocumentsAdapter(final Context context, final List<Document> documents) {
        this.items              = new ArrayList<>();
        this.documentSendListener = null;
        this.retryText          = "";
        this.retryClickListener = null;
        this.context            = context;
        // Copies the elements, so later changes to the caller's list are not seen by this adapter.
        this.items.addAll(documents);
    }


    /**
     * No notifyDataSetChanged follows, so the new text appears only the next time the retry row is
     * bound. Calling this before setOnRetryClickListener makes it show on the first display.
     */
    public void setRetryText(final String retryText) {
        this.retryText          = retryText;
    }

    /**
     * A listener adds the retry row at the end of the list; null removes it.
     */
    public void setOnRetryClickListener(final View.OnClickListener retryClickListener) {
        this.retryClickListener = retryClickListener;
        // Removing first keeps a single retry row: two non-null calls in a row still leave exactly
        // one, at the end.
        this.items.remove(RETRY_ITEM);
        if (retryClickListener != null) {
            this.items.add(RETRY_ITEM);
        }
        notifyDataSetChanged();
    }

    public void setDocumentSendListener(OnDocumentSendListener documentSendListener) {
        this.documentSendListener = documentSendListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(final int position) {
        return items.get(position);
    }

    /**
     * Casts without checking. Use it only for positions of type ITEM_TYPE_DOCUMENT, because the
     * retry position would throw ClassCastException.
     */
    public Document getDocument(final int position) {
        return (Document)items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when rows are added or removed.
        return position;
    }

    private void onSendClick(int position) {
        if (documentSendListener != null) {
            documentSendListener.onSendDocument(getDocument(position));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) != ITEM_TYPE_RETRY) {
            // The lambda captures this position, so the send callback reports the document that
            // was bound to this row.
            return new DocumentItem(context, convertView, getDocument(position))
                    .setOnSendClickListener(v -> onSendClick(position))
                    .getView();
        }else {
            return new ItemRetry(context, convertView)
                    .setMessage(retryText)
                    .setOnRetryClickListener(retryClickListener)
                    .getView();
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (RETRY_ITEM.equals(getItem(position))) {
            return ITEM_TYPE_RETRY;
        }else {
            return ITEM_TYPE_DOCUMENT;
        }
    }

    @Override
    public int getViewTypeCount() {
        return ITEM_TYPES.length;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    private static class DocumentItem extends RecyclingView {

        @AutoView
        TextView date;
        @AutoView
        TextView title;
        @AutoView
        TextView amount;
        @AutoView
        TextView status;
        @AutoView
        View     send;

        DocumentItem(Context context, View recyclableView, final Document document) {
            super(context, recyclableView);
            date.setText(document.getDisplayDate());
            title.setText(document.getDisplayTitle());
            // Formats the amount with two decimals and a euro sign in the app's current locale:
            // 12.5 becomes "12.50€" in English or "12,50€" in French.
            amount.setText(String.format(ResourcesUtils.getCurrentLocale(context), "%.2f\u20ac",document.getAmount().doubleValue()));
            // Any status other than PENDING counts as transmitted and gets green text with the
            // transmission date and no send button. Only PENDING documents get the red text and a
            // visible send button.
            if(document.getSharingStatusEvent()!= SharingStatus.SharingStatusEvent.PENDING){
                status.setTextColor(context.getResources().getColor(R.color.cns_green));
                status.setText(context.getString(R.string.transmis_le_,document.getDisplayTransmissionDate()));
                send.setVisibility(View.GONE);
            }else{
                status.setTextColor(context.getResources().getColor(R.color.cns_red));
                status.setText(context.getString(R.string.non_transmis));
                send.setVisibility(View.VISIBLE);
            }
        }

        DocumentItem setOnSendClickListener(final View.OnClickListener listener) {
            send.setOnClickListener(listener);
            return this;
        }

        @Override
        protected int getMainLayoutId() {
            return R.layout.item_document;
        }
    }

}
