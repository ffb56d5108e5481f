/*
 * Holds static helpers that open app dialogs on a CNSActivity. Its one helper asks the user to
 * confirm sending a document. It fills a ConfirmDialog with the document's title, date, amount and
 * third-party name, and gives the caller's listener to the send button.
 */
package lu.bribevan.validator.app.dialog;

import android.view.View;

import lu.bribevan.validator.R;
import lu.bribevan.validator.app.activity.CNSActivity;
import lu.bribevan.validator.content.res.ResourcesUtils;
import lu.bribevan.validator.service.document.Document;

public final class DialogUtil {


    private DialogUtil() {
    }


    public static void showSubmitDialog(final CNSActivity activity,
                                        final Document document,
                                        final View.OnClickListener positiveClickListener) {


        // No negative click listener is set, so "cancel" only dismisses. No dismiss callback is
        // set either.
        activity.showDialog(
                new ConfirmDialog.Builder()
                        .setTitleIcon(ResourcesUtils.getDrawable(activity, R.drawable.cns_logo))
                        .setTitle(activity.getString(R.string.send_document))
                        .setMessage(
                                activity.getString(R.string.please_confirm_you_want_to_send_the_document__dated__for_a_total_amount_of_f_to_the_,
                                        document.getDisplayTitle(),
                                        document.getDisplayDate(),
                                        document.getAmount().doubleValue(),
                                        document.getThirdPartyName()))
                        .setNegativeButton(activity.getString(R.string.cancel))
                        .setNegativeColor(activity.getResources().getColor(R.color.cns_red))
                        .setPositiveButton(activity.getString(R.string.send))
                        .setPositiveColor(activity.getResources().getColor(R.color.cns_blue))
                        .setPositiveClick(positiveClickListener)
                        .build());

    }
}
