/*
 * Base class for HTTP services: it owns one OkHttp client whose cookie jar keeps the cookies of
 * each response and can switch every outgoing request to a hand-picked cookie set. Subclasses
 * build a Request, send it with executeHttpRequest and read the result with bodyObject, bodyArray
 * and nonOptBodyField, which turn each failure into an IOException. Cookie helpers read the saved
 * cookies or queue cookies for later requests. generatePdfContent stores a PDF response in a
 * directory, renders each page to a JPEG and writes an HTML page that shows them.
 */
package lu.bribevan.validator.service;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import lu.bribevan.validator.R;
import lu.bribevan.validator.app.CNSValidatorApp;
import lu.bribevan.validator.content.res.ResourcesUtils;
import lu.bribevan.validator.lang.util.CollectionsUtil;
import lu.bribevan.validator.lang.util.IOUtil;
import lu.bribevan.validator.lang.util.ObjectUser;
import lu.bribevan.validator.log.CNSLog;
import lu.bribevan.validator.service.document.DocumentContentDescriptor;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ServiceBase {

    //Store all cookies per url
    private final HashMap<String, List<Cookie>> cookies = new HashMap<>();

    //Store on demand cookies, use for next incoming request
    private final HashMap<String, Cookie> pendingCookies = new HashMap<>();

    //Store all keys that will store into the pendingCookies map.
    private final HashSet<String> stickyCookies = new HashSet<>();

    /**
     * One client serves all calls of this instance, so the cookie jar below sees every request and
     * response sent through executeHttpRequest.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .cookieJar(new CookieJar() {

                @Override
                public void saveFromResponse(@NonNull HttpUrl url, @NonNull List<Cookie> newCookies) {

                    // Replaces rather than merges the list stored for this URL: a response
                    // carrying one cookie drops the cookies that an earlier response to the same
                    // URL had left.
                    cookies.put(url.toString(), newCookies);

                    //Save all sticky to keeps on demand request
                    for (Cookie c : newCookies) {
                        // A cookie with a sticky name also goes into pendingCookies, so from then
                        // on it is sent with every request, whatever its URL.
                        if (stickyCookies.contains(c.name())) {
                            pendingCookies.put(c.name(), c);
                        }
                    }
                }

                // While pendingCookies is empty, the cookies saved for this exact URL are sent;
                // otherwise only the pending cookies are sent and the per-URL ones are left out.
                @Override
                public List<Cookie> loadForRequest(HttpUrl url) {

                    //Scan the on demand pending cookies
                    if (pendingCookies.isEmpty()) {
                        // An unknown URL gives an empty list rather than null.
                        List<Cookie> cs = cookies.get(url.toString());
                        return cs != null ? cs : Collections.emptyList();
                    }

                    //Yes use on demand cookies
                    return new ArrayList<>(pendingCookies.values());
                }
            })
            .build();

    protected ServiceBase() {
    }

    /**
     * Builds a fake response from an app asset chosen by the last path segment of the request URL,
     * or returns null when no asset matches or anything fails.
     */
    private Response tryCreateMockResponseFromAsset(Request request) {

        //Get last segment
        String fileName = request.url().encodedPathSegments().get(request.url().encodedPathSegments().size() - 1);
        // A URL ending in a slash has an empty last segment, which skips the lookup and returns
        // null.
        if (!TextUtils.isEmpty(fileName)) {

            CNSLog.i("ServiceBase", "Trying lookup for mock data " + fileName);
            try {

                AssetManager am = CNSValidatorApp.getContext().getAssets();
                String[] assets = am.list("");
                int code;

                //Find best match
                String assetName = CollectionsUtil.find(assets, asset -> asset.startsWith(fileName.toLowerCase()));
                // The first asset whose name starts with the lowercased segment wins, so for the
                // segment Profile an asset named profile.json.404 matches.
                if (!TextUtils.isEmpty(assetName)) { //File found

                    //Check for mock data response
                    String[] fnp = assetName.split("\\.");
                    // The part after the last dot is read as the status code: profile.json.404
                    // gives 404, profile.json fails to parse and gives 200, and a name without a
                    // dot also gives 200.
                    if (fnp.length >= 2) { //With status code

                        //Get status code
                        try {
                            code = Integer.parseInt(CollectionsUtil.last(fnp));
                        } catch (Exception ex) {
                            CNSLog.v(ex.toString());
                            code = 200;
                        }
                    } else code = 200; //Default 200

                    // The asset bytes become the body, which is always labelled as UTF-8 JSON
                    // whatever the asset holds.
                    return new Response.Builder().request(request)
                            .protocol(Protocol.HTTP_2)
                            .code(code)
                            .body(ResponseBody.create(IOUtil.readBytes(am.open(assetName)), MediaType.get("application/json; charset=utf-8")))
                            .build();
                }
            } catch (Exception ex) {
                // Any failure, such as an unreadable asset list or file, is only logged and ends
                // in the null return below.
                CNSLog.v(ex.toString());
            }
        }

        CNSLog.i("ServiceBase", "Mock data not loaded " + fileName);
        return null;
    }

    /**
     * Sends the request synchronously on the calling thread through the shared client, so the
     * cookie jar rules apply. The request is logged first, then the response code and headers; the
     * body is left unread for the caller.
     */
    protected Response executeHttpRequest(Request request) throws IOException {
        ServiceUtils.log(getClass(), request);
        Response response = httpClient
                .newCall(request)
                .execute();
        ServiceUtils.log(getClass(), response);
        return response;
    }


    //Get string from resource
    protected String getString(int resId) {
        return ResourcesUtils.getString(CNSValidatorApp.getContext(), resId);
    }


    //Get body response in JSONObject
    protected JSONObject bodyObject(@NonNull Response response) throws IOException {
        // The body can be read only once: body.string() consumes it, so a response passed here
        // cannot be read again by bodyArray or generatePdfContent.
        try {

            ResponseBody body = response.body();
            if (body != null) {
                String content = body.string();
                ServiceUtils.log(getClass(), content);
                return new JSONObject(content);
            }

            throw new IOException("Empty response body");
        } catch (Exception e) {
            // Every failure, including a missing body and a JSON parse error, leaves as an
            // IOException wrapping the cause, so a missing body ends up as an IOException inside
            // another IOException.
            throw new IOException(e);
        }
    }

    /**
     * Works like bodyObject but expects a JSON array at the top level; a body holding a JSON
     * object fails with an IOException.
     */
    protected JSONArray bodyArray(@NonNull Response response) throws IOException {
        try {

            ResponseBody body = response.body();
            if (body != null) {
                String content = body.string();
                ServiceUtils.log(getClass(), content);
                return new JSONArray(content);
            }

            throw new IOException("Empty response body");
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    //Get String fields
    protected String nonOptBodyField(String key, JSONObject body) throws IOException {
        // Turns an absent key into an IOException that names the key, so callers handle a missing
        // field the same way as a network failure.
        try {
            return body.getString(key);
        } catch (JSONException e) {
            throw new IOException("Missing field: " + key, e);
        }
    }

    /**
     * Returns the value of the named cookie saved for this exact URL, or null when there is none;
     * the one-slot array lets the lambda hand the value out.
     */
    protected String getCookieValue(HttpUrl url, String name) {

        final String[] value = new String[1];
        ObjectUser.useNonNull(
                getCookie(url, name),
                c -> value[0] = c.value());

        return value[0];
    }

    /**
     * Looks only in the cookies saved from responses for this exact URL string, not in
     * pendingCookies, and returns the first cookie with the given name or null.
     */
    protected Cookie getCookie(HttpUrl url, String name) {

        //Get single value
        final Cookie[] find = new Cookie[1];

        // The lambda parameter shadows the cookies field and holds the list saved for this URL;
        // each step runs only when its value is non-null.
        ObjectUser.useNonNull(
                cookies.get(url.toString()), cookies -> ObjectUser.useNonNull(
                        CollectionsUtil.find(cookies, c -> name.equals(c.name())),
                        cookie -> find[0] = cookie));

        return find[0];
    }

    /**
     * Queues the cookie for every later request; once any cookie is queued, loadForRequest stops
     * sending the per-URL cookies.
     */
    protected void useCookie(@NonNull Cookie cookie) {
        pendingCookies.put(cookie.name(), cookie);
    }

    /**
     * Only cookies that arrive after this call are captured, and the name must match the cookie
     * name exactly.
     */
    protected void setStickyCookie(String cookieName) {
        stickyCookies.add(cookieName);
    }

    /**
     * Stops further capture of the name; a cookie of that name already in pendingCookies stays
     * there.
     */
    protected void removeStickyCookie(String cookieName) {
        stickyCookies.remove(cookieName);
    }


    /**
     * Does blocking disk and rendering work, hence worker thread only. For a target directory
     * named doc, the result is doc/doc.pdf, one doc/doc_pN.jpeg per page counting from 0, and
     * doc/doc.html, all referenced by the returned descriptor.
     */
    @WorkerThread
    protected final DocumentContentDescriptor generatePdfContent(@NonNull File target, @NonNull Response response) throws IOException {
        ResponseBody body = response.body();
        if (body != null) {

            //Dump content on disk
            IOUtil.deleteDirectory(target);
            // Deleting first removes files left by an earlier run; mkdir fails, and the call
            // throws, when the parent directory is missing.
            if (target.mkdir()) {

                //Create output file
                File pdfFile = new File(target, target.getName() + ".pdf");

                //Dump pdf on disk
                IOUtil.write(body.byteStream(), new FileOutputStream(pdfFile));

                DocumentContentDescriptor descriptor = new DocumentContentDescriptor(Uri.parse(pdfFile.toURI().toString()));

                //Resulting html builder
                StringBuilder html = new StringBuilder();

                // Declared outside the try so the finally block can recycle it even when rendering
                // fails part way through.
                Bitmap bitmap = null;

                //Render pdf pages
                try (final ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                     final PdfRenderer renderer = new PdfRenderer(fileDescriptor)) {

                    //Create the target bitmap
                    DisplayMetrics metrics = CNSValidatorApp.getContext().getResources().getDisplayMetrics();
                    // One screen-sized bitmap is reused for every page, so each page image has the
                    // display size in the orientation current at call time, whatever the page
                    // size.
                    bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_4444);

                    //For every page to bitmaps
                    for (int index = 0; index < renderer.getPageCount(); index++) {

                        //Initialize target bitmap
                        bitmap.eraseColor(Color.WHITE);

                        //Open pdf page
                        try (PdfRenderer.Page page = renderer.openPage(index)) {
                            // PdfRenderer allows only one open page at a time. The
                            // try-with-resources closes each page before the next openPage.
                            // The bitmap was erased to white just before, so areas the page leaves
                            // unpainted come out white in the JPEG, which has no alpha.
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                            //Save page to file
                            File imageFile = new File(target, String.format(Locale.US, "%s_p%d.jpeg", target.getName(), index));
                            // Quality 100 keeps the most detail; the file name, such as
                            // doc_p2.jpeg for the third page, is what the HTML section refers to.
                            try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            }

                            //Add page image
                            descriptor.addPageImage(Uri.parse(imageFile.toURI().toString()));

                            //Add section
                            html.append(
                                    IOUtil.readText(CNSValidatorApp.getContext().getResources().openRawResource(R.raw.document_section_template))
                                            .replace("${page_image}", imageFile.getName()));
                            // Each page's section comes from the template, re-read for every page,
                            // with ${page_image} set to the bare file name and kept on its own
                            // line; because the name is relative, the HTML finds the images only
                            // from the same directory.
                            html.append("\n");
                        }
                    }

                } catch (Exception ex) {
                    CNSLog.w(ex);
                    // Any render or write failure is logged and rethrown as an IOException, and
                    // files already written stay on disk.
                    throw new IOException(ex);
                } finally {

                    // Recycling frees the pixel memory at once, on success and failure alike.
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }


                //Dump html on disk
                File htmlFile = new File(target, target.getName() + ".html");
                // With zero pages the sections string is empty, and the HTML page is still written
                // from the template alone.
                IOUtil.writeText(
                        new FileOutputStream(htmlFile),
                        IOUtil.readText(CNSValidatorApp
                                .getContext()
                                .getResources()
                                .openRawResource(R.raw.document_content_template))
                                .replace("${image_sections}", html.toString()));

                //Set html page
                descriptor.setImageWrapPageFile(Uri.parse(htmlFile.toURI().toString()));

                //Return descriptor.
                return descriptor;

            } else {
                throw new CNSServiceException("Could not create target dir");
            }
        } else {
            // Reached before anything on disk is touched, so a response without a body leaves the
            // target directory as it was.
            throw new CNSServiceException("Empty response body");
        }
    }
}
