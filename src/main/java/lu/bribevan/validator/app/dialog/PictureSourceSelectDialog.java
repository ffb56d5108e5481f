/*
 * Lets the user choose between camera and gallery as a picture source. Each tap reports the choice
 * through Callbacks and then closes the dialog.
 */
package lu.bribevan.validator.app.dialog;

import android.view.View;

import lu.bribevan.validator.R;
import lu.bribevan.validator.view.AutoView;

public final class PictureSourceSelectDialog extends CNSDialog{

    /**
     * Class.toString adds a "class " prefix, giving "class
     * lu.bribevan.validator.app.dialog.PictureSourceSelectDialog.TAG".
     */
    public static final String TAG = PictureSourceSelectDialog.class.toString() + ".TAG";
    @AutoView View camera;
    @AutoView View gallery;

    Callbacks callbacks;

    public PictureSourceSelectDialog() {

    }

    public interface Callbacks {
        void onGallerySelected();
        void onCameraSelected();
    }

    /**
     * Must be called before either view is tapped, because both listeners call callbacks without a
     * null check. It returns this for chaining.
     */
    public PictureSourceSelectDialog setCallbacks(Callbacks callbacks) {

        this.callbacks = callbacks;
        return this;
    }

    @Override
    protected void initMainLayout(View mainView) {
        // The choice is reported before dismiss(), while the dialog is still attached.
        camera.setOnClickListener(v -> {
            callbacks.onCameraSelected();
            dismiss();
        });

        gallery.setOnClickListener(v -> {
            callbacks.onGallerySelected();
            dismiss();
        });
    }

    @Override
    protected int getMainLayoutId() {
        return R.layout.dialog_pic_source_select;
    }
}
