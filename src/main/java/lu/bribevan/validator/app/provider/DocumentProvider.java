package lu.bribevan.validator.app.provider;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

import lu.bribevan.validator.R;
import lu.bribevan.validator.app.CNSValidatorApp;
import lu.bribevan.validator.app.activity.CNSActivity;
import lu.bribevan.validator.lang.util.ObjectUser;
import lu.bribevan.validator.log.CNSLog;

public final class DocumentProvider extends FileProvider {

    public static Uri getUriForFile(File file) {

        // The authority must match the one declared for this provider; for package
        // "lu.bribevan.validator" it is "lu.bribevan.validator.app.provider.DocumentPDFProvider".
        return getUriForFile(CNSValidatorApp.getContext(), CNSValidatorApp.getContext().getPackageName() + ".app.provider.DocumentPDFProvider", file);
    }

    public static void viewPDFFile(AppCompatActivity activity, File pdfFile) {

        // The read grant lets the receiving viewer open the content URI; setFlags replaces any
        // other flags.
        Intent intent = new Intent(Intent.ACTION_VIEW, getUriForFile(pdfFile))
                .putExtra(Intent.EXTRA_MIME_TYPES, "application/pdf")
                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // With no PDF viewer installed, the app's screens show a generic error instead of
        // crashing.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CNSLog.e(e);
            ObjectUser.optCast(CNSActivity.class, activity,
                    a -> a.showErrorMessage(activity.getString(R.string.an_internal_error_occurred)));
        }
    }
}
