package device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renderer stand-in: the host's WebView neither measures nor places itself, nor lays out a page, so its size
 * and content height are 0. This one takes the size its parent gives it, as a plain view does, and
 * lays out a loaded local page as one view height for each image it shows (the app's page images),
 * at least one, in CSS pixels; the rest is Robolectric's own ShadowWebView.
 */
@Implements(WebView.class)
public class ShadowPagedWebView extends ShadowWebView {

    private static final Pattern IMAGE = Pattern.compile("<img\\b");

    @RealObject
    private WebView realWebView;

    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ReflectionHelpers.callInstanceMethod(View.class, realWebView, "setMeasuredDimension",
                ClassParameter.from(int.class, View.getDefaultSize(realWebView.getMinimumWidth(), widthMeasureSpec)),
                ClassParameter.from(int.class, View.getDefaultSize(realWebView.getMinimumHeight(), heightMeasureSpec)));
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewReflector.class, realWebView).setFrame(left, top, right, bottom);
    }

    @Implementation
    protected int getContentHeight() {
        int pages = 1;
        String url = getLastLoadedUrl();
        if (url != null && url.startsWith("file:")) {
            try {
                Matcher images = IMAGE.matcher(new String(Files.readAllBytes(new File(URI.create(url)).toPath())));
                for (pages = 0; images.find(); ) {
                    pages++;
                }
                pages = Math.max(pages, 1);
            } catch (Exception e) {
                pages = 1;
            }
        }
        return Math.round(pages * realWebView.getHeight() / realWebView.getResources().getDisplayMetrics().density);
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
