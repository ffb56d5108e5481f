/*
 * Static helpers that build OkHttp requests for the backend. Each builder goes through
 * putDefaultHeader, which adds a bearer token when asked for and an account is current, plus
 * agent, application, device, accept and language headers. Bodies come either from jsonBody, which
 * turns JSONBodyField entries into a JSON object, or from urlBody, which form-encodes URLBodyField
 * entries; the two field types let the varargs overloads tell the formats apart. buildUrl and
 * makeUrl append path segments to the base URL taken from resources, and the log methods print
 * requests and responses with the Authorization value replaced.
 */
package lu.bribevan.validator.service;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.os.LocaleListCompat;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import lu.bribevan.validator.R;
import lu.bribevan.validator.app.CNSValidatorApp;
import lu.bribevan.validator.content.res.ResourcesUtils;
import lu.bribevan.validator.lang.util.ObjectUser;
import lu.bribevan.validator.log.CNSLog;
import lu.bribevan.validator.service.account.AccountService;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServiceUtils {

    private ServiceUtils() {
    }

    /**
     * Gives a string of the form appName/versionName (packageName; build:versionCode; Android
     * release), or an empty string when no package info is available.
     */
    public static String getAgent() {
        PackageInfo info = CNSValidatorApp.getPackageInfo();
        if (info != null) {
            return String.format(
                    Locale.US,
                    "%s/%s (%s; build:%d; Android %s)",
                    ResourcesUtils.getString(CNSValidatorApp.getContext(), R.string.app_name),
                    info.versionName,
                    info.packageName,
                    info.versionCode,
                    Build.VERSION.RELEASE);
        } else {
            return "";
        }
    }

    /**
     * The Authorization header is added only when auth is true and an account is current;
     * otherwise the builder comes back unchanged.
     */
    private static Request.Builder putBase(Request.Builder builder, boolean auth) {

        //Append access token when available
        ObjectUser.useObjectWhen(
                AccountService.getInstance().currentAccount(),
                acc -> acc != null && auth,
                acc -> builder.header("Authorization", "Bearer " + acc.getAccessToken()));

        return builder;
    }

    public static String getResString(int id) {
        return ResourcesUtils.getString(CNSValidatorApp.getContext(), id);
    }

    /**
     * header() replaces any earlier value of each name, so a User-Agent or Accept that the caller
     * set earlier is overwritten. The locale tags are joined with commas and ;q=1.0 is added once
     * at the end, so fr-LU and en-US give fr-LU,en-US;q=1.0, with the weight on the last tag only.
     */
    public static Request.Builder putDefaultHeader(Request.Builder builder, boolean auth) throws IOException {
        return putBase(builder, auth)
                .header("User-Agent", getAgent())
                .header("X-Application-Id", getResString(R.string.mape_application_id))
                .header("X-Device-Id", CNSValidatorApp.getAppUUID())
                .header("Accept", "application/json")
                .header("Accept-Language", LocaleListCompat.getAdjustedDefault().toLanguageTags() + ";q=1.0");
    }

    //Pre-configured http request builder
    public static Request.Builder buildGetRequest(boolean auth) throws IOException {
        return putDefaultHeader(new Request.Builder().get(), auth);
    }

    /**
     * Authenticated by default, like every overload here without an auth flag.
     */
    public static Request.Builder buildGetRequest() throws IOException {
        return putDefaultHeader(new Request.Builder().get(), true);
    }

    public static Request.Builder buildPostRequest(RequestBody requestBody, boolean auth) throws IOException {
        return putDefaultHeader(new Request.Builder().post(requestBody), auth);
    }

    public static Request.Builder buildPostRequest(RequestBody requestBody) throws IOException {
        return putDefaultHeader(new Request.Builder().post(requestBody), true);
    }

    public static Request.Builder buildPostRequest() throws IOException {
        // Sends an empty body with no media type.
        return putDefaultHeader(new Request.Builder().post(RequestBody.create(null, new byte[0])), true);
    }

    /**
     * This overload and the form-encoded ones add an explicit Content-Type header; the JSON
     * overload below without the auth flag does not, and leaves the type to the body's
     * application/json media type.
     */
    public static Request.Builder buildPostRequest(boolean auth, JSONBodyField... fields) throws IOException {
        return buildPostRequest(jsonBody(fields), auth)
                .addHeader("Content-Type", "application/json; charset=utf-8");
    }

    public static Request.Builder buildPostRequest(JSONBodyField... fields) throws IOException {
        return buildPostRequest(jsonBody(fields), true);
    }

    public static Request.Builder buildPostRequest(boolean auth, URLBodyField... fields) throws IOException {
        return buildPostRequest(urlBody(fields), auth)
                .addHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
    }

    /**
     * Unlike its JSON counterpart, this delegates to the auth overload and so gets the explicit
     * Content-Type header.
     */
    public static Request.Builder buildPostRequest(URLBodyField... fields) throws IOException {
        return buildPostRequest(true, fields);
    }

    public static Request.Builder buildPutRequest(RequestBody requestBody, boolean auth) throws IOException {
        return putDefaultHeader(new Request.Builder().put(requestBody), auth);
    }

    public static Request.Builder buildPutRequest(RequestBody requestBody) throws IOException {
        return putDefaultHeader(new Request.Builder().put(requestBody), true);
    }

    public static Request.Builder buildPutRequest() throws IOException {
        return putDefaultHeader(new Request.Builder().put(RequestBody.create(null, new byte[0])), true);
    }

    public static Request.Builder buildPutRequest(boolean auth, JSONBodyField... fields) throws IOException {
        return buildPutRequest(jsonBody(fields), auth)
                .addHeader("Content-Type", "application/json; charset=utf-8");
    }

    public static Request.Builder buildPutRequest(JSONBodyField... fields) throws IOException {
        return buildPutRequest(jsonBody(fields), true);
    }

    /**
     * Sends an already built JSON object, authenticated and with the explicit JSON Content-Type.
     */
    public static Request.Builder buildPutRequest(JSONObject object) throws IOException {
        return buildPutRequest(jsonBody(object))
                .addHeader("Content-Type", "application/json; charset=utf-8");
    }

    public static Request.Builder buildPutRequest(boolean auth, URLBodyField... fields) throws IOException {
        return buildPutRequest(urlBody(fields), auth)
                .addHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
    }

    public static Request.Builder buildPutRequest(URLBodyField... fields) throws IOException {
        return buildPutRequest(true, fields);
    }

    //Java field with non native JSON objects and arrays
    public static RequestBody jsonBody(JSONBodyField... fields) {

        JSONObject object = new JSONObject();

        try {
            // putOpt leaves out entries whose key or value is null, so jsonField(k, null) adds
            // nothing; a JSONException, for example for a NaN number, becomes an unchecked
            // RuntimeException.
            for (Map.Entry<String, Object> field : fields) {
                object.putOpt(field.getKey(), field.getValue());
            }
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }

        return jsonBody(object);
    }

    public static RequestBody jsonBody(JSONObject object) {
        //Make org JSON object to string body
        return RequestBody.create(MediaType.parse("application/json"), object.toString());
    }


    //Form url encoded body from fields
    public static RequestBody urlBody(URLBodyField... fields) {
        // Uri.Builder is used only for its query encoding: each field is appended as a query
        // parameter and the encoded query becomes the body, so the fields a=x y and b=1&2 give
        // a=x%20y&b=1%262.
        Uri.Builder builder = Uri.parse(baseUrl()).buildUpon();
        for (URLBodyField field : fields) {
            // The value is sent as its toString(), so a null value throws a NullPointerException.
            builder.appendQueryParameter(field.getKey(), field.getValue().toString());
        }
        return RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), builder.build().getEncodedQuery());
    }

    public static JSONBodyField jsonField(String key, Object value) {
        return new JSONBodyField(key, value);
    }

    /**
     * An array argument picks this overload and is wrapped in a JSONArray, so it serializes as a
     * JSON array.
     */
    public static JSONBodyField jsonField(String key, Object[] array) {
        return new JSONBodyField(key, new JSONArray(Arrays.asList(array)));
    }

    public static URLBodyField urlField(String key, String value) {
        return new URLBodyField(key, value);
    }


    public static HttpUrl.Builder buildUrl(String... segments) {

        // requireNonNull throws when the api_path resource is not a valid http or https URL.
        HttpUrl.Builder builder = Objects.requireNonNull(HttpUrl.parse(baseUrl())).newBuilder();
        if (segments != null && segments.length > 0) {
            for (String segment : segments) {
                // Each segment is taken as already percent-encoded and may contain slashes: a base
                // ending in /api/ with the segments users and 42/items yields /api/users/42/items,
                // because the empty trailing segment of the base is replaced.
                builder.addEncodedPathSegments(segment);
            }
        }

        return builder;
    }

    public static HttpUrl makeUrl(String... segments) {
        return buildUrl(segments).build();
    }


    /**
     * Read from resources on every call, so every URL and form body follows the configured
     * api_path.
     */
    public static String baseUrl(){
        return ResourcesUtils.getString(CNSValidatorApp.getContext(), R.string.api_path);
    }

    public static void log(@NonNull Class<?> source, @NonNull Request request) {
        //Serialize pretty request
        StringBuilder builder = new StringBuilder();
        builder.append("\n").append(request.method()).append(" ").append(request.url().toString()).append("\n");
        //Keep the access token out of the log
        Headers headers = request.headers();
        // Only the logged copy changes; set() replaces every Authorization value, and the request
        // itself keeps the token.
        if (headers.get("Authorization") != null) {
            headers = headers.newBuilder().set("Authorization", "<redacted>").build();
        }
        builder.append(headers.toString());
        if (request.body() != null) {
            // The body is written into an in-memory buffer and read back as UTF-8 text; a write
            // failure is logged and the rest of the entry is still logged.
            try (Buffer buffer = new Buffer()) {
                request.body().writeTo(buffer);
                builder.append(buffer.readUtf8());
            } catch (IOException ex) {
                CNSLog.w(ex);
            }
        }
        CNSLog.v(source.getSimpleName(), builder.toString());
    }

    /**
     * Logs only the code and headers, leaving the body unread so bodyObject or bodyArray can still
     * consume it.
     */
    public static void log(@NonNull Class<?> source, @NonNull Response response) {
        //Serialize response code and headers
        CNSLog.v(source.getSimpleName(), "\n" + response.code() + "\n" + response.headers().toString());
    }

    public static void log(@NonNull Class<?> source, @NonNull String toLog) {
        CNSLog.v(source.getSimpleName(), toLog);
    }

    /**
     * A distinct subclass of a plain key-value entry, so varargs calls with jsonField values pick
     * the JSON overloads of buildPostRequest and buildPutRequest.
     */
    public static final class JSONBodyField extends AbstractMap.SimpleEntry<String, Object> {

        public JSONBodyField(String key, Object value) {
            super(key, value);
        }

        public JSONBodyField(Map.Entry<? extends String, ?> entry) {
            super(entry);
        }
    }

    /**
     * Same shape as JSONBodyField; its type routes urlField values to the form-encoded overloads.
     */
    public static final class URLBodyField extends AbstractMap.SimpleEntry<String, Object> {

        public URLBodyField(String key, Object value) {
            super(key, value);
        }

        public URLBodyField(Map.Entry<? extends String, ?> entry) {
            super(entry);
        }
    }
}
