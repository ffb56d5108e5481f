/*
 * Robolectric shadow for FirebaseMessaging.getInstance that makes sure the default FirebaseApp
 * exists before handing the call on to the real method.
 */
package lu.bribevan.validator;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * The host's part: Robolectric creates no ContentProvider before Application.onCreate, so
 * FirebaseInitProvider never initialises the default FirebaseApp. This does it on first use.
 */
@Implements(value = FirebaseMessaging.class, isInAndroidSdk = false)
public class ShadowFirebaseMessaging {

    @Implementation
    protected static FirebaseMessaging getInstance() {
        // Initialising only when no app exists keeps repeated calls from trying to create the
        // default app twice.
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        }
        // The @Direct reflector runs the real static getInstance and bypasses this shadow, so the
        // call cannot loop back into itself.
        return reflector(FirebaseMessagingReflector.class).getInstance();
    }

    @ForType(FirebaseMessaging.class)
    interface FirebaseMessagingReflector {
        @Static
        @Direct
        FirebaseMessaging getInstance();
    }
}
