/*
 * Holds two Robolectric tests of the app's start. One checks the launcher menu while nobody is
 * signed in. The other checks that enqueuing and executing a job on the shared ProcessQueue
 * returns quickly while an earlier job for the same receiver is still blocked.
 */
package lu.bribevan.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lu.bribevan.validator.app.activity.MainActivity;
import lu.bribevan.validator.runtime.ProcessQueue;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHost {

    @Test
    public void launcherShowsMenuWithLogoutHiddenWhileNobodyIsSignedIn() {
        // The expected invoices label is compared literally, so changing that string resource
        // breaks this test.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals("Mes factures", ((Button) main.findViewById(R.id.invoices)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.settings).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.logout).getVisibility());
    }

    @Test
    public void aSlowJobDoesNotHoldUpTheScreenThatQueuesTheNext() throws Exception {
        ProcessQueue queue = ProcessQueue.sharedQueue();
        UUID screen = UUID.randomUUID();
        queue.attachReceiver(screen);
        // running signals that the first job has begun. release keeps that job blocked for up to 5
        // s, so the second enqueue happens while it is still running.
        CountDownLatch running = new CountDownLatch(1), release = new CountDownLatch(1);
        queue.enqueue(screen, () -> {
            running.countDown();
            try {
                return release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return false;
            }
        }).execute();
        // Without this wait, the second enqueue could run before the first job starts, and the
        // timing below would prove nothing.
        assertTrue(running.await(5, TimeUnit.SECONDS));
        long start = System.nanoTime();
        queue.enqueue(screen, () -> true).execute();
        // The bound is 1 s against a block of up to 5 s. If execute() waited for the first job, it
        // would wait until release timed out, since release is only counted down afterwards, and
        // this assertion would fail.
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(1));
        // Lets the first job return true at once instead of waiting out its timeout. This line is
        // never reached if the assertion above fails.
        release.countDown();
    }
}
