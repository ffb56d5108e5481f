/*
 * Launches the app's launcher activity under Robolectric with native graphics, draws its whole
 * window into an ARGB bitmap saved as a PNG file, then walks the view tree printing every visible
 * non-empty text.
 */
package lu.bribevan.validator;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import lu.bribevan.validator.app.activity.MainActivity;

/**
 * The app's start in its host (README): Robolectric creates the application from the manifest and
 * starts the launcher intent's activity, with the stand-in citizen service running; the screen is
 * written to target/start-screen.png and its texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHost {

    @Test
    public void start() throws Exception {
        // The intent is resolved from the manifest's launcher entry. setup() then drives the
        // activity through create, start and resume and makes it visible, so the decor view has a
        // laid-out size.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's measured size. A zero width or height would make
        // createBitmap throw, so this relies on setup() having laid the view out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + main.getClass().getSimpleName() + " written to " + png.getPath() + "; its texts:");
        printTexts(screen);
    }

    /**
     * Depth-first in child order. A view that is INVISIBLE or GONE is skipped together with its
     * whole subtree, and an empty TextView prints nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
