package lu.bribevan.validator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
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
 * their background loopers between tests), and the stand-in citizen service.
 */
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
