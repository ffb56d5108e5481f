/*
 * Gives every dialog in the app the same setup: subclasses supply only a layout id and an
 * initializer, and onCreateView inflates that layout, passes the dialog and its view to
 * AutoViewMapper, then calls initMainLayout. Later, onStart makes the window background
 * transparent.
 */
package lu.bribevan.validator.app.dialog;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.LayoutRes;
import androidx.fragment.app.DialogFragment;

import java.util.Objects;

import lu.bribevan.validator.content.res.ResourcesUtils;
import lu.bribevan.validator.view.AutoViewMapper;

public abstract class CNSDialog extends DialogFragment {


    @Override
    public void onStart() {

        // Once the dialog is showing, its window background is swapped for a transparent color, so
        // only the inflated layout's own background is visible.
        super.onStart();
        Objects.requireNonNull(
                        getDialog())
                       .getWindow()
                       .setBackgroundDrawable(new ColorDrawable(ResourcesUtils.getColor(
                               requireContext(),
                               android.R.color.transparent)));

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // Requesting no title has to happen before the dialog gets its content view, which
        // DialogFragment sets from the view returned here.
        Objects.requireNonNull(getDialog()).requestWindowFeature(Window.FEATURE_NO_TITLE);

        final View mainView = inflater.inflate(getMainLayoutId(), container, false);
        try {
            AutoViewMapper.mapAutoViews(this, mainView);
        } catch (IllegalAccessException e) {
            // onCreateView cannot declare the checked IllegalAccessException, so a mapping failure
            // surfaces as an unchecked exception.
            throw new RuntimeException(e);
        }

        initMainLayout(mainView);
        return mainView;
   }

   protected abstract void initMainLayout(View mainView);
   protected abstract @LayoutRes int getMainLayoutId();
}
