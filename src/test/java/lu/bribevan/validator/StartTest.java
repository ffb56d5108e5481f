package lu.bribevan.validator;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lu.bribevan.validator.app.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHost {

    @Test
    public void launcherShowsMenuWithLogoutHiddenWhileNobodyIsSignedIn() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals("Mes factures", ((Button) main.findViewById(R.id.invoices)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.settings).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.logout).getVisibility());
    }
}
