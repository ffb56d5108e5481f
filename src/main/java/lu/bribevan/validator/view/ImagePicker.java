package lu.bribevan.validator.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import lu.bribevan.validator.R;

/**
 * Custom view that displays an image and a button.
 * <p>
 * The style and positioning of both children has to be done by themselves.
 * </p>
 */
public final class ImagePicker extends RelativeLayout {
	/**
	 * Bound by field name to the ids button and image inside view_image_picker.
	 */
	@AutoView
	Button button;

	@AutoView
	ImageView image;

	public ImagePicker(Context context) {
		super(context);
		init(context);
	}

	public ImagePicker(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ImagePicker(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	/**
	 * Initializes the view.
	 *
	 * @param context - the context used for inflating the layout
	 */
	private void init(Context context) {
		// Inflating with this as root attaches the children directly. It must come before the
		// mapping, which searches below this view.
		LayoutInflater.from(context).inflate(R.layout.view_image_picker, this);
		try {
			AutoViewMapper.mapAutoViews(this);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sets the image view to the given drawable.
	 *
	 * @param drawable - the drawable to set
	 */
	public void setImageDrawable(Drawable drawable) {
		// Visibility is left unchanged, so after setImageBitmap(null) a drawable set here stays
		// hidden.
		image.setImageDrawable(drawable);
	}

	/**
	 * Sets the image view to the given bitmap.
	 * null results in hiding the image view.
	 * @param bitmap - the bitmap to set
	 */
	public void setImageBitmap(Bitmap bitmap) {
		// INVISIBLE rather than GONE keeps the image's space in the layout when the bitmap is
		// cleared.
		image.setVisibility(bitmap != null ? VISIBLE : INVISIBLE);
		image.setImageBitmap(bitmap);
	}

	/**
	 * Sets the text of the button.
	 *
	 * @param text - the text to set
	 */
	public void setButtonText(String text) {
		button.setText(text);
	}

	/**
	 * Sets the click listener for the button.
	 *
	 * @param listener - the listener to set
	 */
	public void setButtonClickListener(View.OnClickListener listener) {
		button.setOnClickListener(listener);
	}
}
