/*
 * Builds a confirmation dialog with an optional icon, title and message, a positive button and an
 * optional negative button. A Builder collects the texts, colors and listeners, and build() hands
 * it to the dialog. initMainLayout reads the builder once the views are inflated. Either button
 * runs its own listener and then dismisses the dialog. onDismiss then runs the dismiss callback
 * copied from the builder.
 */
package lu.bribevan.validator.app.dialog;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lu.bribevan.validator.R;
import lu.bribevan.validator.lang.util.ObjectUser;
import lu.bribevan.validator.view.AutoView;

public final class ConfirmDialog extends CNSDialog {

    /**
     * Held by reference, not copied, so changes to the builder still show if made before the view
     * is created.
     */
    final Builder builder;
    /**
     * Stays null until initMainLayout copies it, so a dismissal before the view exists runs no
     * callback.
     */
    Runnable dismissCallback;

    @AutoView TextView confirm_dialog_positive;
    @AutoView TextView confirm_dialog_negative;
    @AutoView TextView confirm_dialog_message;
    @AutoView TextView confirm_dialog_title;
    @AutoView ImageView confirm_dialog_title_icon;

    /**
     * Cancelable, so back or an outside tap also closes the dialog, and that still reaches
     * onDismiss.
     */
    ConfirmDialog(Builder builder) {

        this.builder = builder;
        this.setCancelable(true);
    }

    /**
     * For the fragment manager, which re-creates a showing dialog with its screen, for example
     * after a rotation. The texts and answers belonged to the screen before, so such a dialog
     * closes at once (see onCreate).
     */
    public ConfirmDialog() {
        this(new Builder());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null state means the fragment manager rebuilt the dialog with the empty default
        // builder, so it is closed straight away.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // This runs after a button press, because both listeners call dismiss(), and also after a
        // cancel.
        ObjectUser.useNonNull(dismissCallback, Runnable::run);
    }

    @Override
    protected void initMainLayout(View mainView) {

        this.dismissCallback = builder.onDismissCallback;

        // A null icon, or a null or empty title or message, hides that view instead of leaving
        // empty space.
        if(builder.titleIcon != null)
            confirm_dialog_title_icon.setImageDrawable(builder.titleIcon);
        else
            confirm_dialog_title_icon.setVisibility(View.GONE);

        if(!TextUtils.isEmpty(builder.title))
            confirm_dialog_title.setText(builder.title);
        else
            confirm_dialog_title.setVisibility(View.GONE);

        if(!TextUtils.isEmpty(builder.message))
            confirm_dialog_message.setText(builder.message);
        else
            confirm_dialog_message.setVisibility(View.GONE);


        // With positiveOnly set, the negative text, color and listener are ignored.
        if(builder.positiveOnly)
            confirm_dialog_negative.setVisibility(View.GONE);
        else {
            confirm_dialog_negative.setText(builder.negativeButton);
            // Zero means "not set", so the layout's own color is kept. Because of this, the color
            // value 0x00000000 cannot be chosen.
            if(builder.negativeColor != 0)
                confirm_dialog_negative.setTextColor(ColorStateList.valueOf(builder.negativeColor));
            // The listener runs before dismiss(), so it still sees the dialog open. A null
            // listener makes the button only close the dialog.
            confirm_dialog_negative.setOnClickListener((b) -> {if(builder.negativeClick != null) builder.negativeClick.onClick(b); dismiss();});
        }

        confirm_dialog_positive.setText(builder.positiveButton);
        if(builder.positiveColor != 0)
            confirm_dialog_positive.setTextColor(ColorStateList.valueOf(builder.positiveColor));
        confirm_dialog_positive.setOnClickListener((b) -> {if(builder.positiveClick != null) builder.positiveClick.onClick(b); dismiss();});
    }

    @Override
    protected int getMainLayoutId() {
        return R.layout.dialog_confirm;
    }

    /**
     * A mutable holder whose package-private fields ConfirmDialog reads directly. Every setter
     * returns this so calls can be chained.
     */
    public static final class Builder {

        Drawable titleIcon = null;
        String title = null;
        String message = null;
        /**
         * A null button text leaves the button with no text, since initMainLayout sets it without
         * any check.
         */
        String positiveButton = null, negativeButton = null;
        View.OnClickListener positiveClick = null, negativeClick = null;
        int positiveColor = 0, negativeColor = 0;
        boolean positiveOnly = false;
        Runnable onDismissCallback;

        public Builder() {}

        public Builder setTitleIcon(Drawable titleIcon) {
            this.titleIcon = titleIcon;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String positiveButton) {
            this.positiveButton = positiveButton;
            return this;
        }

        public Builder setNegativeButton(String negativeButton) {
            this.negativeButton = negativeButton;
            return this;
        }

        public Builder setPositiveClick(View.OnClickListener positiveClick) {
            this.positiveClick = positiveClick;
            return this;
        }

        public Builder setNegativeClick(View.OnClickListener negativeClick) {
            this.negativeClick = negativeClick;
            return this;
        }

        public Builder setPositiveColor(int positiveColor) {
            this.positiveColor = positiveColor;
            return this;
        }

        public Builder setNegativeColor(int negativeColor) {
            this.negativeColor = negativeColor;
            return this;
        }

        public Builder setPositiveOnly(boolean positiveOnly) {
            this.positiveOnly = positiveOnly;
            return this;
        }

        public Builder setOnDismissCallback(Runnable onDismissCallback) {
            this.onDismissCallback = onDismissCallback;
            return this;
        }

        public ConfirmDialog build() {

            return new ConfirmDialog(this);
        }

    }

}
