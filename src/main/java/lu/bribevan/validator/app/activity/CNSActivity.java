/*
 * Base activity that sets up the window and wraps background work in a shared loading state.
 * onCreate applies window flags, inflates the subclass layout, fills @AutoView fields and styles
 * the optional SwipeRefreshLayout used as a spinner. Each instance gets a random UUID that keys
 * its receiver on the shared ProcessQueue: beginLoad and onResume attach it, and onPause detaches
 * it after ending any load. While the spinner runs, touches are swallowed; subclasses tune this
 * and other behaviour by overriding the flag methods. Tasks queued with scheduleResumeTask run at
 * the next onResume.
 */
package lu.bribevan.validator.app.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.LinkedList;
import java.util.UUID;

import lu.bribevan.validator.R;
import lu.bribevan.validator.content.CNSAppContext;
import lu.bribevan.validator.content.res.ResourcesUtils;
import lu.bribevan.validator.lang.util.ObjectUser;
import lu.bribevan.validator.log.CNSLog;
import lu.bribevan.validator.runtime.ProcessQueue;
import lu.bribevan.validator.service.CNSServiceException;
import lu.bribevan.validator.view.AutoViewMapper;
import lu.bribevan.validator.view.WebPagePresenter;

/**
 * Base initializer for CNS activities.
 *
 * @see android.app.Activity
 */
public abstract class CNSActivity extends AppCompatActivity {

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Random per-instance key created in onCreate; getUuid returns null before then.
     */
    private UUID uuid;
    /**
     * Accessed only under its own monitor and drained in insertion order during onResume.
     */
    private final LinkedList<Runnable> resumeTasks = new LinkedList<>();

    public UUID getUuid() {
        return uuid;
    }

    /**
     * Override the attach base context to replace by a CNSAppContext.
     *
     * @param base
     * @see android.app.Activity
     */
    @Override
    protected final void attachBaseContext(Context base) {
        // Final, so every subclass runs with its base context wrapped in CNSAppContext.
        super.attachBaseContext(new CNSAppContext(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uuid = UUID.randomUUID();
        // Window features must be requested before setContentView, so the full-screen and secure
        // flags are applied first.
        if (isFullScreen()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
        }
        if (isPrivatePresentation()) {
            // FLAG_SECURE, on by default through isPrivatePresentation, blocks screenshots and
            // display on non-secure outputs.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(getContentLayoutId());
        getWindow().setStatusBarColor(Color.WHITE);
        try {
            // Runs after setContentView so the layout exists when @AutoView fields are filled; a
            // reflection access failure aborts creation.
            AutoViewMapper.mapAutoViews(this);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Failed to initialize AutoViews", e);
        }
        // getLoadingSwipe is called after mapping so subclasses can return an @AutoView field. A
        // null result disables the spinner handling here and in beginLoad, endLoad and
        // dispatchTouchEvent.
        swipeRefreshLayout = getLoadingSwipe();
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setColorSchemeColors(ResourcesUtils.getColor(this, R.color.cns_blue),
                    ResourcesUtils.getColor(this, R.color.cns_light_green),
                    ResourcesUtils.getColor(this, R.color.cns_green),
                    ResourcesUtils.getColor(this, R.color.cns_red)
            );
            // Pull-to-refresh stays off unless isLoadingSwipeInteractive returns true; beginLoad
            // enables the layout only to show the spinner.
            swipeRefreshLayout.setEnabled(isLoadingSwipeInteractive());
        }
        // The decor view, cast to ViewGroup through optCast, is set to drop touches while another
        // window obscures it.
        ObjectUser.optCast(ViewGroup.class,
                getWindow().getDecorView(),
                (g) -> g.setFilterTouchesWhenObscured(true)
        );
    }

    protected final void beginLoad() {
        // The spinner is started only when it is not already refreshing, and the receiver is
        // attached only when it is not already attached.
        if ((swipeRefreshLayout != null) && (!swipeRefreshLayout.isRefreshing())) {
            swipeRefreshLayout.setEnabled(true);
            swipeRefreshLayout.setRefreshing(true);
        }
        if (!ProcessQueue.sharedQueue().isAttached(getUuid())) {
            ProcessQueue.sharedQueue().attachReceiver(getUuid());
        }
        onBeginLoad();
    }

    /**
     * Loads are not counted: with two overlapping loads there is one spinner, and the first
     * endLoad stops it and restores the interactive setting.
     */
    protected final void endLoad() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(isLoadingSwipeInteractive());
            swipeRefreshLayout.setRefreshing(false);
        }
        onEndLoad();
    }

    /**
     * Queued tasks run on the main thread at the next onResume, in the order they were added.
     */
    protected final void scheduleResumeTask(Runnable task) {
        synchronized (resumeTasks) {
            resumeTasks.add(task);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true consumes every touch while the spinner is active and
        // blockViewsWhileLoading holds, so buttons cannot start another request mid-load.
        return ((swipeRefreshLayout != null) && (swipeRefreshLayout.isRefreshing()) && blockViewsWhileLoading())
                ? (true)
                : super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ProcessQueue.sharedQueue().attachReceiver(uuid);
        // Because synchronized is reentrant, a task that schedules another one on this thread adds
        // it to the same pass, where it also runs.
        synchronized (resumeTasks) {
            while (!resumeTasks.isEmpty()) {
                resumeTasks.removeFirst().run();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ending the load here clears the spinner so it is not left running when the activity
        // resumes; the receiver stays detached until onResume.
        endLoad();
        ProcessQueue.sharedQueue().detachReceiver(uuid);
    }

    /**
     * Adds a banner to the decor view that slides in from the right and stays 100 ms per
     * character. For example, a 40-character message stays 4 s. It then slides out left and is
     * removed.
     */
    public final void showMessage(CharSequence message, int backgroundColor, int textColor, View.OnClickListener onClick) {

        TextView text = new TextView(this, null, 0, R.style.CNSTextView);
        text.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        text.setMinHeight(150);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            text.setTextAppearance(android.R.style.TextAppearance_Widget_Button);
        }
        text.setText(message);
        text.setTextColor(textColor);
        text.setBackgroundColor(backgroundColor);
        text.setGravity(Gravity.CENTER);
        text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        text.setPadding(2, 2, 2, 2);
        ViewGroup container = (ViewGroup) getWindow().getDecorView();
        text.setOnClickListener(onClick);
        if (onClick != null) {
            text.setCompoundDrawablePadding(5);
            Drawable forward = ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_forward, null);
            text.setCompoundDrawablesWithIntrinsicBounds(null, null, forward, null);
            TextViewCompat.setCompoundDrawableTintList(text, ColorStateList.valueOf(Color.WHITE));
        }
        container.addView(text);
        // Starting one container width to the right puts the banner off screen before it animates
        // to zero; the vertical offset is a fixed 55 px.
        text.setTranslationX(container.getWidth());
        text.setTranslationY(55);
        // An empty message gives a zero delay, so the banner slides out as soon as it has slid in.
        final long delay = message.length() * 100L;
        text.animate()
                .translationX(0.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Posting on the main looper keeps the slide-out animation on the UI
                        // thread.
                        Handler handler = new Handler(getMainLooper());
                        handler.postDelayed(() -> {
                            text.animate()
                                    .translationX(-container.getWidth())
                                    .setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            super.onAnimationEnd(animation);
                                            container.removeView(text);
                                        }
                                    });
                        }, delay);
                    }
                });
    }

    /**
     * Defaults: pull-to-refresh disabled, window secured, and touches blocked while loading.
     */
    protected boolean isLoadingSwipeInteractive() {
        return false;
    }

    protected boolean isPrivatePresentation() {
        return true;
    }

    protected boolean blockViewsWhileLoading() {
        return true;
    }

    public final void showErrorMessage(CharSequence error, View.OnClickListener onClick) {
        showMessage(error, ResourcesUtils.getColor(this, R.color.cns_red), Color.WHITE, onClick);
    }

    public final void showErrorMessage(CharSequence error) {
        showErrorMessage(error, null);
    }

    public final void showErrorMessage(Exception error) {
        // Only CNSServiceException messages reach the user; any other exception shows the generic
        // internal-error string.
        if (error instanceof CNSServiceException) {
            showErrorMessage(error.getLocalizedMessage());
        } else {
            showErrorMessage(getString(R.string.an_internal_error_occurred));
        }
    }

    protected final void startWebPageActivity(String url) {
        CNSLog.i("CNSActivity", "Load url " + url);
        // The parsed URI and a WebViewActivity intent carrying the same URL are both handed to
        // WebPagePresenter.
        WebPagePresenter.presentCustomTab(
                this, Uri.parse(url),
                new Intent(this, WebViewActivity.class)
                        .putExtra(WebViewActivity.EXTRA_WEB_URL, url)
        );
    }

    protected final void startWebPageActivity(String url, String title, String subtitle, String shareContent) {
        startActivity(new Intent(this, WebViewActivity.class)
                .putExtra(WebViewActivity.EXTRA_WEB_URL, url)
                .putExtra(WebViewActivity.EXTRA_WEB_TITLE, title)
                .putExtra(WebViewActivity.EXTRA_WEB_SUBTITLE, subtitle)
                .putExtra(WebViewActivity.EXTRA_WEB_SHARE_CONTENT, shareContent)
        );
    }

    protected final String getRequiredExtra(@Nullable Intent intent, @NonNull String key) {
        // The one-element holder lets the lambda write the extra. Both an absent and a zero-length
        // extra throw, with the key in the message.
        String[] value = new String[1];
        ObjectUser.useNonNull(intent, (i) -> value[0] = i.getStringExtra(key));
        if (TextUtils.isEmpty(value[0])) {
            throw new RuntimeException("Missing required extra " + key);
        }
        return value[0];
    }

    /**
     * Replaces any dialog already shown under this class's tag. FragmentManager throws
     * IllegalStateException when the show commit comes after state is saved, and that is logged as
     * a warning instead of crashing.
     */
    public final void showDialog(DialogFragment dialogFragment) {
        try {
            DialogFragment currentDialog = getCurrentDialog();
            if (currentDialog != null) {
                currentDialog.dismissAllowingStateLoss();
            }
            dialogFragment
                    .show(getSupportFragmentManager(), getClass().getName() + ".currentDialog");
        } catch (IllegalStateException e) {
            CNSLog.w(e);
        }
    }

    /**
     * Uses the same class-specific tag as showDialog and returns null when nothing is found or the
     * fragment is not a DialogFragment.
     */
    public final DialogFragment getCurrentDialog() {
        Fragment fragment = getSupportFragmentManager()
                .findFragmentByTag(getClass().getName() + ".currentDialog");
        return (fragment instanceof DialogFragment) ? (DialogFragment) fragment : null;
    }

    @LayoutRes
    protected abstract int getContentLayoutId();

    /**
     * Hooks called at the end of beginLoad and endLoad; both are empty by default.
     */
    protected void onBeginLoad() {
    }

    protected void onEndLoad() {
    }

    /**
     * The default null leaves the activity with no spinner and no touch blocking.
     */
    protected SwipeRefreshLayout getLoadingSwipe() {
        return null;
    }

    /**
     * Full screen by default; checked once in onCreate, before the content view is set.
     */
    protected boolean isFullScreen() {
        return true;
    }

    /**
     * Opens this app's system settings page; FLAG_ACTIVITY_NEW_TASK places it in its own task.
     */
    protected final void openAppSettings() {
        startActivity(
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setData(Uri.fromParts("package", getPackageName(), null))
        );
    }
}
