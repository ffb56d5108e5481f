/*
 * Fades views in and out, and plays a pulse effect by drawing a snapshot of a view into an overlay
 * image that grows and fades above it. The blend methods drive the view's own property animator.
 * On end or cancel they set the final visibility and alpha, clear the listener and run the
 * optional callback. pulse builds a PulseView, which copies the source into a bitmap and adds
 * itself to the activity's decor view at the source's position. If the source has no size yet,
 * this setup waits for layout. The overlay then scales up and fades to zero before removing
 * itself. Shorter overloads fill in defaults: 200 ms for blends, 400 ms at scale 1.5 for pulses,
 * and scale 1.05 over 200 ms when only a tint is given.
 */
package lu.bribevan.validator.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

import lu.bribevan.validator.log.CNSLog;

/** Class with utility methods to be used for animations. */
public final class AnimationUtils {
  private AnimationUtils()
  {
  }

  /**
   * When the view is already visible at the target alpha, nothing runs, not even the callback.
   * Otherwise the fade restarts from alpha 0.
   */
  public static void blendIn(final View sender, final float alpha, final long animDurationMS, final Runnable callback)
  {
    // End and cancel share this step, so a cancelled fade still leaves the view visible at the
    // target alpha. Clearing the listener keeps a later animate() on the same view from running
    // this callback again.
    final Runnable finish = () -> {
      sender.setVisibility(View.VISIBLE);
      sender.animate().setListener(null);
      sender.setAlpha(alpha);
      if (callback != null) {
        callback.run();
      }
    };

    // Example: a visible view at alpha 1 with target 1 is left alone. A visible view at alpha 0.5
    // with target 1 snaps to 0 and fades up to 1 over the duration.
    if (sender.getVisibility() != View.VISIBLE || sender.getAlpha() != alpha) {
      sender.setAlpha(0);
      sender.setVisibility(View.VISIBLE);
      sender.animate()
            .setDuration(animDurationMS)
            .alpha(alpha)
            .setListener(new AnimatorListenerAdapter() {
              @Override
              public void onAnimationCancel(Animator animation)
              {
                super.onAnimationCancel(animation);
                finish.run();
              }

              @Override
              public void onAnimationEnd(Animator animation)
              {
                super.onAnimationEnd(animation);
                finish.run();
              }
            })
            .start();
    }
  }

  public static void blendIn(View sender, float alpha, Runnable callback)
  {
    blendIn(sender, alpha, 200, callback);
  }

  public static void blendIn(View sender, float alpha)
  {
    blendIn(sender, alpha, null);
  }

  public static void blendIn(View sender)
  {
    blendIn(sender, 1);
  }

  /**
   * This always animates, even for a view that is already hidden. The view is made visible first
   * so the fade can be seen, and it fades from its current alpha down to 0.
   */
  public static void blendOut(View sender, final int finalVisibility, long animDurationMS, Runnable completionRunnable)
  {
    Runnable finish = () -> {
      sender.setVisibility(finalVisibility);
      sender.animate().setListener(null);
      // Alpha goes back to 1 once the view is hidden, so a later plain setVisibility(VISIBLE)
      // shows it fully opaque instead of invisible at alpha 0.
      sender.setAlpha(1);
      if (completionRunnable != null) {
        completionRunnable.run();
      }
    };

    sender.setVisibility(View.VISIBLE);
    sender.animate()
          .setDuration(animDurationMS)
          .alpha(0)
          .setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation)
            {
              super.onAnimationCancel(animation);
              finish.run();
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
              super.onAnimationEnd(animation);
              finish.run();
            }
          })
          .start();
  }

  public static void blendOut(View sender, int finalVisibility, Runnable completionRunnable)
  {
    blendOut(sender, finalVisibility, 200, completionRunnable);
  }

  public static void blendOut(View sender, int finalVisibility)
  {
    blendOut(sender, finalVisibility, null);
  }

  public static void blendOut(View sender)
  {
    blendOut(sender, View.INVISIBLE);
  }

  /**
   * The constructor throws only when setup runs at once and the context is not an
   * AppCompatActivity or the decor view is not a ViewGroup. In that case the failure is logged and
   * the callback runs immediately, so callers still get completion.
   */
  public static void pulse(View sender, float pulseScale, long animDurationMS, Runnable callback, int tintColor)
  {
    try {
      PulseView view = new PulseView(sender, callback, tintColor);
      view.pulse(pulseScale, animDurationMS);
    } catch (UnsupportedOperationException ex) {
      CNSLog.w(ex);
      if (callback != null) {
        callback.run();
      }
    }
  }

  public static void pulse(View sender, long animDurationMS, Runnable callback, int tintColor)
  {
    pulse(sender, 1.5f, animDurationMS, callback, tintColor);
  }

  public static void pulse(View sender, long animDurationMS)
  {
    pulse(sender, animDurationMS, null, 0);
  }

  public static void pulse(View sender)
  {
    pulse(sender, 400, null, 0);
  }

  public static void pulse(View sender, Runnable callback)
  {
    pulse(sender, 400, callback, 0);
  }

  public static void pulse(View sender, int tintColor)
  {
    pulse(sender, 1.05f, 200, null, tintColor);
  }

  /**
   * container stays null until postInit has added the overlay, which is why finish checks it
   * before removing the view.
   */
  private static final class PulseView extends AppCompatImageView {
    final Runnable finishRunnable;
    final int      pulseTint;
    ViewGroup      container;

    PulseView(final View sender, Runnable finishRunnable, int pulseTint)
        throws UnsupportedOperationException
    {
      super(sender.getContext());
      this.finishRunnable = finishRunnable;
      this.pulseTint = pulseTint;
      // A view with zero width or height cannot back a bitmap, so setup waits for the first layout
      // pass. pulse() is called right after construction, so in this case the animation is already
      // running when the overlay appears.
      if (sender.getWidth() > 0 && sender.getHeight() > 0) {
        postInit(sender);
      }
      else {
        sender.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout()
          {
            // The listener removes itself so postInit runs only once. A setup that fails here is
            // logged; the pulse's animation still ends and runs the callback.
            sender.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            try {
              postInit(sender);
            } catch (UnsupportedOperationException ex) {
              CNSLog.w(ex);
            }
          }
        });
      }
    }

    PulseView(View sender, Runnable finishRunnable)
    throws UnsupportedOperationException
    {
      this(sender, finishRunnable, 0);
    }

    Bitmap sourceCopy;

    void postInit(final View sender)
    {
      if (!(sender.getContext() instanceof AppCompatActivity)) {
        throw new UnsupportedOperationException("Context of pulse view must be an activity");
      }
      setWillNotDraw(false);
      setLayoutParams(new ViewGroup.LayoutParams(sender.getWidth(), sender.getHeight()));

      // ARGB_8888 keeps the view's transparent areas, so only its drawn pixels show in the pulse.
      // The bitmap matches the view's size pixel for pixel.
      sourceCopy = Bitmap.createBitmap(sender.getWidth(), sender.getHeight(), Bitmap.Config.ARGB_8888);

      Canvas destCanvas = new Canvas(sourceCopy);
      sender.draw(destCanvas);
      setImageDrawable(new BitmapDrawable(getContext().getResources(), sourceCopy));
      // A tint of 0 means no tint. Any other colour is multiplied into the snapshot.
      if (pulseTint != 0) {
        setImageTintMode(PorterDuff.Mode.MULTIPLY);
        setImageTintList(ColorStateList.valueOf(pulseTint));
      }

      AppCompatActivity sourceActivity = (AppCompatActivity) sender.getContext();
      if (!(sourceActivity.getWindow().getDecorView() instanceof ViewGroup)) {
        throw new UnsupportedOperationException("Root container must an ViewGroup");
      }
      container = (ViewGroup) sourceActivity.getWindow().getDecorView();
      container.addView(this);

      int[] location = new int[2];
      sender.getLocationOnScreen(location);

      // The overlay is placed at the source's screen coordinates inside the decor view that holds
      // it.
      setX(location[0]);
      setY(location[1]);
    }

    /**
     * Scaling uses the view's pivot, which is its centre by default. Example: at 1.5, a 100×40
     * snapshot grows to 150×60 while alpha drops to 0. Then the overlay is removed and the
     * callback runs, on both end and cancel.
     */
    void pulse(float pulseScale, long animDurationMS)
    {
      animate().scaleX(pulseScale)
               .scaleY(pulseScale)
               .alpha(0.0f)
               .setListener(new AnimatorListenerAdapter() {
                 final void  finish()
                 {
                   if (container != null) {
                     container.removeView(PulseView.this);
                   }
                   if (finishRunnable != null) {
                     finishRunnable.run();
                   }
                 }

                 @Override
                 public void onAnimationCancel(Animator animation)
                 {
                   super.onAnimationCancel(animation);
                   finish();
                 }

                 @Override
                 public void onAnimationEnd(Animator animation)
                 {
                   super.onAnimationEnd(animation);
                   finish();
                 }
               })
               .setDuration(animDurationMS)
               .start();
    }

    @Override
    protected void onDetachedFromWindow()
    {
      super.onDetachedFromWindow();
      // Removing the overlay in finish detaches it, which frees the snapshot's pixel memory here.
      // The isRecycled check makes a repeated detach harmless.
      if (sourceCopy != null && !sourceCopy.isRecycled()) {
        sourceCopy.recycle();
      }
    }
  }
}
