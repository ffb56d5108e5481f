/*
 * Collects photos of an identity document for an activation that is already under way, and uploads
 * them. The activation arrives as a JSON string extra. The selector switches between ID card mode,
 * which needs a front and a back photo, and passport mode, which needs one. Each picker button
 * opens a source dialog, and the gallery or camera launcher saves the chosen image as a JPEG in
 * the activation directory and hands its file URI to dispatchInputImage, which routes it by
 * currentImgDispatch. Sending zips the photos on the shared process queue, and the boolean result
 * either offers manual validation or saves the activation and returns to MainActivity.
 */
package lu.bribevan.validator.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Locale;
import java.util.UUID;

import lu.bribevan.validator.R;
import lu.bribevan.validator.animation.AnimationUtils;
import lu.bribevan.validator.app.CNSValidatorApp;
import lu.bribevan.validator.app.dialog.ConfirmDialog;
import lu.bribevan.validator.app.dialog.PictureSourceSelectDialog;
import lu.bribevan.validator.content.res.ResourcesUtils;
import lu.bribevan.validator.lang.util.IOUtil;
import lu.bribevan.validator.lang.util.ObjectUser;
import lu.bribevan.validator.log.CNSLog;
import lu.bribevan.validator.runtime.ProcessQueue;
import lu.bribevan.validator.service.account.AccountService;
import lu.bribevan.validator.service.account.ActivationProcess;
import lu.bribevan.validator.view.AutoView;
import lu.bribevan.validator.view.ImagePicker;
import lu.bribevan.validator.view.SectionSelector;

import org.json.JSONException;
import org.json.JSONObject;

public final class ScanIdCardActivity extends CNSActivity
{

    public final static String EXTRA_ACTIVATION_PROCESS = ScanIdCardActivity.class.getName() + ".EXTRA_ACTIVATION_PROCESS";

    /**
     * Returns the activation subdirectory of the app's files directory and creates it when absent.
     * Both result contracts call it on every save, so the directory exists again for each new
     * image whatever happened to it in onCreate.
     */
    private static File getActivationDir()
    {

        File atvDir = new File(CNSValidatorApp.getContext()
                .getFilesDir(), "activation");

        if(!atvDir.exists())
        {

            atvDir.mkdir();

        }

        return atvDir;

    }

    @NonNull
    @AutoView
    SectionSelector selector;

    @NonNull
    @AutoView
    ImagePicker image_picker_1;

    @NonNull
    @AutoView
    ImagePicker image_picker_2;

    @NonNull
    @AutoView
    TextView your_matricule;

    @NonNull
    @AutoView
    Button send;

    @NonNull
    @AutoView
    SwipeRefreshLayout swiperefresh;

    /**
     * Parsed from the intent in onCreate and sent with every upload; a failed automatic validation
     * sets its manual flag before the upload is sent again.
     */
    @Nullable
    ActivationProcess activationProcess;

    /**
     * File URI of the front side or passport image, set by dispatchInputImage; it stays set when
     * the selector changes mode.
     */
    @Nullable
    Uri imageUri1;

    /**
     * File URI of the back side image; it only counts in card mode and is kept, not cleared, when
     * the user switches to passport mode.
     */
    @Nullable
    Uri imageUri2;

    @Override
    protected SwipeRefreshLayout getLoadingSwipe()
    {
        return this.swiperefresh;
    }

    @Override
    protected int getContentLayoutId()
    {
        return R.layout.activity_scan_idcard;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        // A malformed activation extra is rethrown unchecked, so the screen never runs without a
        // parsed activation.
        try
        {
            this.activationProcess = new ActivationProcess(new JSONObject(getRequiredExtra(this.getIntent(), EXTRA_ACTIVATION_PROCESS)));
        }
        catch(JSONException e)
        {
            throw new RuntimeException(e);
        }
        // Receives the same directory that the contracts below save images into and that
        // prepareIdArchive zips from; it runs before either launcher can deliver a file.
        IOUtil.deleteDirectory(getActivationDir());

        // Registered in onCreate, as androidx requires registration before the activity is
        // started; both launchers feed their resulting URI into dispatchInputImage.
        galleryPickLauncher = this.registerForActivityResult(
                GALLERY_PICK_CONTRACT,
                u -> ObjectUser.useNonNull(u, this::dispatchInputImage));
        cameraCaptureLauncher = this.registerForActivityResult(
                CAMERA_CAPTURE_CONTRACT,
                u -> ObjectUser.useNonNull(u, this::dispatchInputImage));
        // Fills the matricule template with the activation's SSN, formatted with Locale.US.
        this.your_matricule.setText(String.format(Locale.US, this.getString(R.string.your_matricule_), this.activationProcess.getSsn()));

        // Starts in card mode, so the labels and the two-photo rule apply before the user touches
        // the selector.
        this.updateSelectedIndex(INDEX_CARD);
        this.selector.setSelectionChangedListener((oldIndex, newIndex) -> this.updateSelectedIndex(newIndex));
        // One callback set serves both pickers; the target picker is decided by
        // currentImgDispatch, not by these callbacks.
        PictureSourceSelectDialog.Callbacks callbacks = new PictureSourceSelectDialog.Callbacks()
        {

            @Override
            public void onGallerySelected()
            {
                try
                {
                    // Wraps a GET_CONTENT request for any image type in a chooser;
                    // GALLERY_PICK_CONTRACT passes this intent through unchanged.
                    galleryPickLauncher.launch(
                            Intent.createChooser(
                                    new Intent()
                                            .setType("image/*")
                                            .setAction(Intent.ACTION_GET_CONTENT),
                                    getString(R.string.send_photos)
                            )
                    );
                }
                catch(Exception ex)
                {
                    // Launch failures, such as no app being able to handle the intent, are shown
                    // as an error message instead of ending the activity.
                    showErrorMessage(ex.getLocalizedMessage());
                }
            }

            @Override
            public void onCameraSelected()
            {
                try
                {
                    // No output location is given, so the camera app returns its image as a bitmap
                    // extra, which CAMERA_CAPTURE_CONTRACT saves to a file.
                    cameraCaptureLauncher.launch(
                            new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    );
                }
                catch(Exception ex)
                {
                    showErrorMessage(ex.getLocalizedMessage());
                }
            }

        };
        this.image_picker_1.setButtonClickListener(view ->
        {
            // Set before the dialog opens because the launcher result arrives later and is routed
            // by this value.
            this.currentImgDispatch = 1;
            this.showDialog(new PictureSourceSelectDialog()
                    .setCallbacks(callbacks));
        });
        this.image_picker_2.setButtonClickListener(view ->
        {
            this.currentImgDispatch = 2;
            this.showDialog(new PictureSourceSelectDialog()
                    .setCallbacks(callbacks));
        });
        this.send.setOnClickListener(v -> sendData());
    }

    // Picker (1 or 2) that receives the next picked or captured image
    int currentImgDispatch;

    /**
     * Applies the button labels, second picker visibility and send rule of the chosen mode; an
     * index other than INDEX_CARD or INDEX_PASSPORT leaves the screen unchanged.
     */
    void updateSelectedIndex(int index)
    {

        switch(index)
        {

            case INDEX_CARD:

                this.image_picker_1.setButtonText(this.getString(R.string.front_side));
                this.image_picker_2.setButtonText(this.getString(R.string.back_side));
                this.send.setText(this.getString(R.string.send_photos));
                AnimationUtils.blendIn(this.image_picker_2);
                // Card mode needs both images; a back image picked earlier still counts after a
                // round trip through passport mode.
                this.send.setEnabled(this.imageUri1 != null && this.imageUri2 != null);

                break;

            case INDEX_PASSPORT:

                // Passport mode reuses the first picker and hides the second, so imageUri1 alone
                // enables sending.
                this.image_picker_1.setButtonText(this.getString(R.string.passport));
                this.send.setText(this.getString(R.string.send_photo));
                AnimationUtils.blendOut(this.image_picker_2);
                this.send.setEnabled(this.imageUri1 != null);

                break;

        }

    }

    /**
     * Stores the URI for the picker chosen by currentImgDispatch and shows the image, then
     * recomputes whether sending is allowed. Any value other than 1, including the initial 0, goes
     * to the second picker.
     */
    void dispatchInputImage(Uri imageUri)
    {

        if(imageUri != null)
        {

            ImagePicker picker;

            if(this.currentImgDispatch == 1)
            {

                picker = this.image_picker_1;
                this.imageUri1 = imageUri;

            }
            else
            {

                picker = this.image_picker_2;
                this.imageUri2 = imageUri;

            }

            picker.setVisibility(View.VISIBLE);
            // Decodes by path, which works because both contracts return file URIs that point into
            // the activation directory.
            picker.setImageBitmap(BitmapFactory.decodeFile(imageUri.getPath()));

        }
        // The send rule is re-checked even when the URI is null, using the same conditions as
        // updateSelectedIndex for the current mode.
        if(this.selector.getSelectedIndex() == INDEX_CARD)
        {

            this.send.setEnabled(this.imageUri1 != null && this.imageUri2 != null);

        }
        else
        {

            this.send.setEnabled(this.imageUri1 != null);

        }

    }

    /**
     * Copies the selected images to front.jpg and back.jpg beside the originals and zips the
     * copies into documents.zip in that same directory. It expects imageUri1, and in card mode
     * also imageUri2, to be set, which the send button's enable rule guarantees. A resend reuses
     * the same fixed names.
     */
    private File prepareIdArchive() throws IOException
    {

        // URI.create followed by the File constructor turns the file URI string back into a path;
        // the File constructor accepts only the file scheme, which the contracts produce.
        File frontImage = new File(URI.create(this.imageUri1.toString()));
        File frontCopy = new File(frontImage.getParentFile(), "front.jpg");
        IOUtil.copy(frontImage, frontCopy, true);
        File zipFile = new File(frontImage.getParentFile(), "documents.zip");
        // In passport mode only the front copy is zipped, and imageUri2 is ignored.
        if(this.selector.getSelectedIndex() == INDEX_CARD)
        {

            File backImage = new File(URI.create(this.imageUri2.toString()));
            File backCopy = new File(backImage.getParentFile(), "back.jpg");
            IOUtil.copy(backImage, backCopy, true);
            IOUtil.zipFiles(zipFile, frontCopy, backCopy);

        }
        else
        {

            IOUtil.zipFiles(zipFile, frontCopy);

        }
        return zipFile;

    }

    /**
     * Maps the selector to the document type sent with the archive; any index other than
     * INDEX_CARD counts as a passport.
     */
    AccountService.ActivationDocumentType getActivationDocumentType()
    {

        if(this.selector.getSelectedIndex() == INDEX_CARD)
        {

            return AccountService.ActivationDocumentType.ID_CARD;

        }
        else
        {

            return AccountService.ActivationDocumentType.PASSPORT;

        }

    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings the existing MainActivity forward and closes the activities
     * above it, such as the QR scanning screen that started this one; this screen then finishes.
     */
    private void unwindToMainScreen()
    {

        this.startActivity(
                new Intent(this, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        );
        this.finish();

    }

    /**
     * Uploads the archive for the current activation and document type on the shared queue, keyed
     * by this activity's UUID. The archive is built inside the queued task, so an IO error during
     * copying or zipping reaches the handle branch.
     */
    private void sendData()
    {

        this.beginLoad();
        ProcessQueue.sharedQueue()
                .enqueue(
                        this.getUuid(),
                        () -> AccountService.getInstance()
                                .sendIdDocuments(this.prepareIdArchive(), this.activationProcess, this.getActivationDocumentType())
                ).consume(v ->
        {
            this.endLoad();
            // False means automatic validation failed. Answering yes sets the manual flag and
            // calls sendData again, which rebuilds and resends the archive.
            if(!v)
            {
                this.showDialog(new ConfirmDialog.Builder()
                        .setTitleIcon(ResourcesUtils.getDrawable(this, R.drawable.cns_logo))
                        .setTitle(this.getString(R.string.unable_to_validate_id_card))
                        .setMessage(this.getString(R.string.request_manual_validation) + " ?")
                        .setPositiveColor(ResourcesUtils.getColor(this, R.color.cns_light_green))
                        .setPositiveButton(this.getString(R.string.yes))
                        .setPositiveClick(x ->
                        {
                            this.activationProcess.setManualActivation(true);
                            this.sendData();
                        })
                        .setNegativeColor(ResourcesUtils.getColor(this, R.color.cns_red))
                        .setNegativeButton(this.getString(R.string.no))
                        .build());
            }
            else
            {
                // Both success paths save the activation and unwind to MainActivity; only the
                // dialog message differs between manual and automatic validation.
                if(this.activationProcess.isManualActivation())
                {
                    AccountService.getInstance()
                            .saveActivationProcess(this.activationProcess);
                    // Whether the dialog is closed with its button or dismissed, the user returns
                    // to MainActivity.
                    this.showDialog(new ConfirmDialog.Builder()
                            .setTitleIcon(ResourcesUtils.getDrawable(this, R.drawable.cns_logo))
                            .setTitle(this.getString(R.string.manual_validation))
                            .setMessage(this.getString(R.string.your_id_document_will_be_validated_manually_check_here_for_process_updates_once_validated_you_will_be_able_to_log_in))
                            .setPositiveOnly(true)
                            .setPositiveColor(ResourcesUtils.getColor(this, R.color.cns_light_green))
                            .setPositiveButton(this.getString(R.string.close))
                            .setPositiveClick(b -> this.unwindToMainScreen())
                            .setOnDismissCallback(this::unwindToMainScreen)
                            .build());
                }
                else
                {
                    AccountService.getInstance()
                            .saveActivationProcess(this.activationProcess);
                    this.showDialog(new ConfirmDialog.Builder()
                            .setTitleIcon(ResourcesUtils.getDrawable(this, R.drawable.cns_logo))
                            .setTitle(this.getString(R.string.manual_validation))
                            .setMessage(this.getString(R.string.your_id_card_has_been_validated_you_may_continue_the_enrollment_process))
                            .setPositiveOnly(true)
                            .setPositiveColor(ResourcesUtils.getColor(this, R.color.cns_light_green))
                            .setPositiveButton(this.getString(R.string.close))
                            .setPositiveClick(b -> this.unwindToMainScreen())
                            .setOnDismissCallback(this::unwindToMainScreen)
                            .build());
                }
            }
        }).handle(e ->
        {
            // Loading ends before the error is shown, so the screen is usable again for another
            // attempt.
            this.endLoad();
            CNSLog.e(e);
            this.showErrorMessage(e);
        }).execute();

    }

    // Copies the picked image into the activation directory as a JPEG and returns its file URI
    private static final ActivityResultContract<Intent, Uri> GALLERY_PICK_CONTRACT = new ActivityResultContract<Intent, Uri>()
    {

        @Override
        public Intent createIntent(
                @NonNull
                        Context context,
                @NonNull
                        Intent input)
        {
            return input;
        }

        // Ignores resultCode; a result with no intent or no data yields null. The image is decoded
        // and re-encoded rather than copied, so each saved file is a JPEG at quality 100 under a
        // fresh UUID name.
        @Override
        public Uri parseResult(
                int resultCode,
                Intent intent)
        {

            // A one-element array lets the lambda hand the URI back to this method.
            final Uri uris[] = new Uri[1];
            ObjectUser.useNonNull(intent, t ->
            {

                Bitmap bmp = null;
                Uri selectedImageUri = t.getData();
                if(selectedImageUri != null)
                {

                    try(InputStream inputStream = CNSValidatorApp.getContext().getContentResolver()
                            .openInputStream(selectedImageUri))
                    {

                        bmp = BitmapFactory.decodeStream(inputStream);
                        File file = new File(getActivationDir(), UUID.randomUUID()
                                .toString() + ".jpg");
                        try(FileOutputStream fileOutputStream = new FileOutputStream(file, false)
                        )
                        {

                            // If decodeStream returned null, this line throws, the catch below
                            // handles it, and the method returns null.
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);

                        }
                        bmp.recycle();
                        // Built from File.toURI, so the result has the file scheme that
                        // dispatchInputImage and prepareIdArchive depend on.
                        uris[0] = Uri.parse(file.toURI()
                                .toString());

                    }
                    catch(Exception e)
                    {
                        // Any read, decode or write failure yields a null URI without a message to
                        // the user, unlike the camera contract.
                        if(bmp != null)
                        {

                            bmp.recycle();

                        }
                    }

                }

            });
            return uris[0];

        }

    };

    // Saves the camera thumbnail into the activation directory as a JPEG and returns its file URI
    private static final ActivityResultContract<Intent, Uri> CAMERA_CAPTURE_CONTRACT = new ActivityResultContract<Intent, Uri>()
    {

        @Override
        public Intent createIntent(
                @NonNull
                        Context context,
                @NonNull
                        Intent input)
        {

            return input;

        }

        // Accepts only RESULT_OK, and takes the bitmap from the data extra only when both the
        // intent and its extras are present.
        @Override
        public Uri parseResult(
                int resultCode,
                Intent intent)
        {

            // The array holder lets the nested lambdas set the bitmap and lets the catch block
            // recycle it.
            final Bitmap bmp[] = new Bitmap[1];
            Uri u = null;
            try
            {
                if(resultCode == Activity.RESULT_OK)
                {

                    ObjectUser.useNonNull(intent, t -> ObjectUser.useNonNull(t.getExtras(), b -> bmp[0] = (Bitmap)b.get("data")));

                }
                if(bmp[0] != null)
                {
                    File file = new File(getActivationDir(), UUID.randomUUID()
                            .toString() + ".jpg");
                    try(FileOutputStream fileOutputStream = new FileOutputStream(file, false)
                    )
                    {

                        bmp[0].compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);

                    }
                    // The bitmap is recycled once it is written; dispatchInputImage later decodes
                    // the saved JPEG, not this bitmap.
                    bmp[0].recycle();
                    u = Uri.parse(file.toURI()
                            .toString());
                }
            }
            catch(Exception e)
            {

                if(bmp[0] != null)
                {

                    bmp[0].recycle();

                }
                // This static contract has no activity reference, so failures are shown as a toast
                // through the application context, and null is returned.
                Toast.makeText(CNSValidatorApp.getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT)
                        .show();

            }
            return u;

        }

    };

    /**
     * Registered in onCreate and launched from the picture source dialog's callbacks.
     */
    ActivityResultLauncher<Intent> galleryPickLauncher;

    ActivityResultLauncher<Intent> cameraCaptureLauncher;

    /**
     * Compared with the selector's selected index; INDEX_CARD also sets the initial mode in
     * onCreate.
     */
    private static final int INDEX_CARD = 0;

    private static final int INDEX_PASSPORT = 1;

}
