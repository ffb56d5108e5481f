package lu.bribevan.validator.app.provider;

import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

import lu.bribevan.validator.app.CNSValidatorApp;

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

        activity.startActivity(intent);
    }
}
