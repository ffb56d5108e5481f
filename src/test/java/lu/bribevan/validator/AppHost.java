package lu.bribevan.validator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import citizenservice.CitizenService;
import device.AndroidKeyStoreStandIn;
import lu.bribevan.validator.runtime.ProcessQueue;
import lu.bribevan.validator.service.account.AccountService;
import lu.bribevan.validator.service.document.DocumentService;

/**
 * The host's part for every test: the device's keystore, fresh app singletons (Robolectric ends
 * their background loopers between tests), and the stand-in citizen service. Views are measured
 * and drawn for real (native graphics), so that what a test taps and reads is where the phone
 * shows it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppHost {

    protected CitizenService service;

    @Before
    public void startHost() throws Exception {
        AndroidKeyStoreStandIn.install();
        for (Class<?> singleton : new Class<?>[]{ProcessQueue.class, AccountService.class, DocumentService.class}) {
            for (Field field : singleton.getDeclaredFields()) {
                if (field.getType() == singleton && Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        service = CitizenService.start();
    }

    @After
    public void stopHost() {
        service.stop();
    }

    /** Runs the main looper until the condition holds, as the app's background jobs answer. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A finger's tap on the view: a touch down and up at its centre, sent into its window from the
     * top, so that every view on the way (a list around a row) handles it as on the phone.
     */
    protected static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration()));
    }

    /** Signs the seeded citizen in through the app's own service calls. */
    protected void signIn() throws Exception {
        AccountService accounts = AccountService.getInstance();
        String session = accounts.requestOtpSession(CitizenService.CITIZEN_SSN, CitizenService.CITIZEN_PASSWORD, AccountService.OtpMethod.SMS);
        accounts.login(CitizenService.CITIZEN_SSN, AccountService.OtpMethod.SMS, session, service.lastCode(CitizenService.CITIZEN_SSN));
    }

    /** The texts of the banners that CNSActivity.showMessage has put on the activity's screen. */
    protected static List<String> banners(Activity activity) {
        List<String> texts = new ArrayList<>();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof TextView) {
                texts.add(((TextView) decor.getChildAt(i)).getText().toString());
            }
        }
        return texts;
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
