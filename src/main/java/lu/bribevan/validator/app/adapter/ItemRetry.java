/*
 * Binds the retry row layout, which holds a message text and a button. Both setters return the
 * item so the calls chain before getView, as DocumentsAdapter does. The listener given to
 * setOnRetryClickListener is set on the button unchanged, including null.
 */
package lu.bribevan.validator.app.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import lu.bribevan.validator.R;
import lu.bribevan.validator.view.AutoView;
import lu.bribevan.validator.view.RecyclingView;

final class ItemRetry extends RecyclingView {

    @AutoView
    TextView retry_message;
    @AutoView
    View retry_button;

    ItemRetry(final Context context, final View recyclableView) {
        super(context, recyclableView);
    }

    public ItemRetry setMessage(final String message) {
        retry_message.setText(message);
        return this;
    }

    public ItemRetry setOnRetryClickListener(final View.OnClickListener retryClickListener) {
        retry_button.setOnClickListener(retryClickListener);
        return this;
    }

    @Override
    protected int getMainLayoutId() {
        return R.layout.item_retry;
    }
}
