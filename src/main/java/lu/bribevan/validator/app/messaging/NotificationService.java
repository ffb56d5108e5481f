/*
 * Receives push-token updates from Firebase Cloud Messaging. Each new token is saved in the app's
 * private preferences. If an account or activation gives a non-empty SSN, the token is also sent
 * to the backend through the shared ProcessQueue. onCreate and onDestroy attach and detach this
 * instance as a receiver under its own UUID, and that UUID also tags the upload job.
 * getPrefCurrentFcmToken reads back the saved token.
 */
package lu.bribevan.validator.app.messaging;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.IOException;
import java.util.UUID;

import lu.bribevan.validator.app.CNSValidatorApp;
import lu.bribevan.validator.lang.util.ObjectUser;
import lu.bribevan.validator.log.CNSLog;
import lu.bribevan.validator.runtime.ProcessQueue;
import lu.bribevan.validator.service.account.Account;
import lu.bribevan.validator.service.account.AccountService;
import lu.bribevan.validator.service.account.ActivationProcess;

@SuppressLint("MissingFirebaseInstanceTokenRefresh")
public final class NotificationService extends FirebaseMessagingService {

    private static final String PREF_CURRENT_FCM_TOKEN = "CURRENT_FCM_TOKEN";

    /**
     * Random for each service instance, so attach, enqueue and detach all refer to this instance
     * only.
     */
    private final UUID uuid = UUID.randomUUID();

    public NotificationService(){
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ProcessQueue.sharedQueue().attachReceiver(uuid);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ProcessQueue.sharedQueue().detachReceiver(uuid);
    }

    @Override
    public void onNewToken(@NonNull String token) {

        super.onNewToken(token);
        String ssn = null;
        try {
            // commit() writes synchronously, so the token is stored even if the upload below never
            // runs.
            CNSValidatorApp.getPrivatePrefs().edit().putString(PREF_CURRENT_FCM_TOKEN, token).commit();

            // A finished account's SSN wins over one from a pending activation. With neither, ssn
            // stays null.
            final Account account = AccountService.getInstance().currentAccount();
            if(account != null)
                ssn = account.getSsn();
            else {
                final ActivationProcess activation = AccountService.getInstance().currentActivation();
                if (activation != null)
                    ssn = activation.getSsn();
            }

            final String finalSsn = ssn;
            // A null or empty SSN skips the upload, leaving only the locally stored token.
            ObjectUser.useObjectWhen(ssn,
                                     (s) -> !TextUtils.isEmpty(finalSsn),
                                     (s) -> ProcessQueue.sharedQueue().enqueue(uuid, () -> AccountService.getInstance().sendPushToken(finalSsn))
                                                       .consume((r) -> CNSLog.i("NotificationService", "Push updated"))
                                                       .handle(CNSLog::e)
                                                       .execute());
        } catch (IOException e) {
            CNSLog.e(e);
        }
    }

    public static String getPrefCurrentFcmToken () {

        // Returns "" both when no token was saved and when the preferences cannot be opened.
        try {
            return CNSValidatorApp.getPrivatePrefs().getString(PREF_CURRENT_FCM_TOKEN, "");
        } catch (IOException e) {
            CNSLog.e(e);
            return "";
        }
    }

}
