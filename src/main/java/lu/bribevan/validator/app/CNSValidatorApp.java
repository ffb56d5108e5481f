package lu.bribevan.validator.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.UUID;

import lu.bribevan.validator.content.CNSAppContext;
import lu.bribevan.validator.lang.util.ObjectUser;
import lu.bribevan.validator.log.CNSLog;
import lu.bribevan.validator.log.LogcatLogger;
import lu.bribevan.validator.log.Logger;
import lu.bribevan.validator.log.StackFileLogger;
import lu.bribevan.validator.runtime.ProcessQueue;

/**
 * This class serves mainly as part of the app façade to provide environment
 * information to any of the application's views or whatever class.
 * <p>
 * One must set the android:name to this class in the AndroidManifest.xml
 * declaration for the "application" node to have it correctly initialised at
 * boot. <p> It also attaches the application to its own process queue so
 * dispatched events can be received.
 */
public final class CNSValidatorApp extends Application {
  private static final String    PRIVATE_PREFS_NAME = "sprefs";
  private static final String    PREF_APP_UUID      = "app_uuid";
  /**
   * Set only in onCreate. getContext throws until then.
   */
  private static       CNSAppContext     context            = null;
  /**
   * A new ID is made each time the process starts. It names this app's receiver on the shared
   * queue.
   */
  private static final UUID      queueID            = UUID.randomUUID();

  @Override
  public void onCreate()
  {
    super.onCreate();
    ProcessQueue.sharedQueue().attachReceiver(queueID);
    context = new CNSAppContext(this);
    CNSLog.init(context, new Logger[] { new LogcatLogger(), new StackFileLogger() });
    // The result of this call is not used here.
    FirebaseMessaging.getInstance().getToken();
  }

  public static CNSAppContext getContext()
  {
    if (context == null) {
      throw new RuntimeException("App has not been initialized properly");
    }
    return context.ensureLocaleSet();
  }

  public static PackageInfo getPackageInfo()
  {
    try {
      return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      CNSLog.w(e);
      return null;
    }
  }

  /**
   * Function to retrieve an application-private pref object: hence a private object to this Application.
   *
   * @return the encrypted preferences of the application
   * @throws IOException if the encrypted preferences cannot be created
   */

  public static SharedPreferences getPrivatePrefs() throws IOException
  {
    // A new master key and a new preferences instance are built on every call. Crypto failures are
    // passed on as IOException.
    try {
      MasterKey key = new MasterKey.Builder(getContext()).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
      return EncryptedSharedPreferences.create(getContext(), PRIVATE_PREFS_NAME, key, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    } catch (GeneralSecurityException e) {
      throw new IOException(e);
    }
  }

  /**
   * Function to obtain the app's ID, creating and storing a new one on first use.
   *
   * @return the app's ID
   * @throws IOException if the private preferences cannot be accessed
   */

  public static String getAppUUID() throws IOException
  {
    // The lambda cannot assign a local variable, so the value is passed out through a one-element
    // array.
    final String[] result = new String[1];
    ObjectUser.useObject(getPrivatePrefs(), (SharedPreferences target) -> {
      result[0] = target.getString(PREF_APP_UUID, "");
      // An empty string means no ID is stored yet, so one is generated.
      if (TextUtils.isEmpty(result[0])) {
        result[0] = UUID.randomUUID().toString();
        // commit() writes synchronously, so the new ID is stored before it is returned.
        target.edit().putString(PREF_APP_UUID, result[0]).commit();
      }
    });
    return result[0];
  }

  public static void executeOnMainThread(Runnable code)
  {
    new Handler(getContext().getMainLooper()).post(code);
  }

  public static void executeOnMainThread(long delayMs, Runnable code)
  {
    new Handler(getContext().getMainLooper()).postDelayed(code, delayMs);
  }

  public static void executeOnQueueThread(Runnable code)
  {
    // The queued task must return a value. null is returned because the Runnable has no result.
    ProcessQueue.sharedQueue().enqueue(queueID, () -> {
      code.run();
      return null;
    }).execute();
  }
}
