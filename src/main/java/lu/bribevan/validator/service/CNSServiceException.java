/*
 * An IOException that carries a service error as a JSON object and turns it into a user-facing
 * message. The string and cause constructors store their text under "message", while the Response
 * constructor keeps the HTTP code and parses the body when it looks like a JSON object. getMessage
 * and getLocalizedMessage both rebuild the text on each call from the error code, string resources
 * and the stored fields. getKnownError maps the errorCode field to an enum constant.
 */
package lu.bribevan.validator.service;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Locale;

import lu.bribevan.validator.R;
import lu.bribevan.validator.app.CNSValidatorApp;
import lu.bribevan.validator.content.res.ResourcesUtils;
import lu.bribevan.validator.lang.util.CollectionsUtil;
import lu.bribevan.validator.lang.util.ObjectUser;
import lu.bribevan.validator.log.CNSLog;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class CNSServiceException extends IOException {

    public enum KnownError {

        CITIZEN_ACCOUNT_ALREADY_ACTIVATED,
        CUSTOMER_TERMS_LANGUAGE_NOT_FOUND,
    }

    /**
     * Null when the response body was absent, was not brace-delimited or failed to parse; optField
     * then yields empty strings.
     */
    private JSONObject cnsErrorObject;
    /**
     * Stays 0 unless the exception was built from a Response.
     */
    private int httpCode;

    public CNSServiceException() {
        super();
    }

    public CNSServiceException(String detailMessage) {

        super(detailMessage);

        try {
            this.cnsErrorObject = new JSONObject().putOpt("message", detailMessage);
        } catch (final JSONException e) {
            CNSLog.e(e);
        }
    }

    public CNSServiceException(String message, Throwable cause) {

        super(message, cause);

        try {
            this.cnsErrorObject = new JSONObject().putOpt("message", message);
        } catch (final JSONException e) {
            CNSLog.e(e);
        }
    }

    public CNSServiceException(final Throwable cause) {

        super(cause);

        try {
            this.cnsErrorObject = new JSONObject().putOpt("message", cause.getLocalizedMessage());
        } catch (final JSONException e) {
            CNSLog.e(e);
        }
    }

    public CNSServiceException(final Response response) {

        final ResponseBody responseBody = response.body();
        httpCode = response.code();
        try {

            if (responseBody != null) {

                final String sBody = responseBody.string();
                ServiceUtils.log(getClass(), sBody);
                // Only text that starts with { and ends with } is parsed, so an HTML or plain-text
                // body leaves the error object null; parse and read errors are logged, not thrown.
                if (sBody.startsWith("{") && sBody.endsWith("}"))
                    this.cnsErrorObject = new JSONObject(sBody);
            }

        } catch (final IOException | JSONException e) {
            CNSLog.e(e);
        }
    }

    /**
     * When a code is present, tries three resource names in order, all lowercased: internal_error_
     * plus the code, the bare code, then the message with spaces turned into underscores. For
     * example, code ABC with message Bad token tries internal_error_abc, then abc, then bad_token.
     * With no code or no match, it falls back to the error text, then to the generic string with
     * the HTTP code, such as "... (500)".
     */
    private String resolveErrorMessage() {

        final String code = code();

        if (!TextUtils.isEmpty(code)) {

            String errorResource = ResourcesUtils.getString(CNSValidatorApp.getContext(), "internal_error_" + code.toLowerCase(Locale.ROOT));
            if (TextUtils.isEmpty(errorResource)) {
                errorResource = ResourcesUtils.getString(CNSValidatorApp.getContext(), code.toLowerCase(Locale.ROOT));
                if (TextUtils.isEmpty(errorResource))
                    errorResource = ResourcesUtils.getString(CNSValidatorApp.getContext(), optField("message").replace(' ', '_').toLowerCase(Locale.ROOT));
            }
            if (!TextUtils.isEmpty(errorResource))
                return errorResource;
        }
        String errorMessage = error();
        if (TextUtils.isEmpty(errorMessage))
            errorMessage = String.format(Locale.US, "%s (%d)",
                    CNSValidatorApp.getContext().getString(R.string.an_internal_error_occured), httpCode);

        return errorMessage;
    }

    private String optField(String fieldName) {
        return (cnsErrorObject != null) ? cnsErrorObject.optString(fieldName, "") : "";
    }

    public String status() {
        return optField("status");
    }

    public String error() {
        // Checks both the message and errorMessage keys through CollectionsUtil.find with a
        // non-empty test.
        return CollectionsUtil.find(new String[]{optField("message"), optField("errorMessage")},
                str -> !TextUtils.isEmpty(str));
    }

    public String code() {
        return CollectionsUtil.find(new String[]{optField("code"), optField("errorCode")},
                str -> !TextUtils.isEmpty(str));
    }

    @Override
    public String getMessage() {

        return resolveErrorMessage();
    }

    @Override
    public String getLocalizedMessage() {
        return resolveErrorMessage();
    }

    public static KnownError getKnownError(IOException ioException) {

        // The one-element array lets the lambda set the result; it stays null when the exception
        // is another type or no enum constant matches.
        final KnownError[] retValue = new KnownError[1];
        ObjectUser.optCast(CNSServiceException.class,
                ioException, (cnsException) -> {

                    try {
                        // Only errorCode is consulted here, not code. For example,
                        // citizen_account_already_activated becomes
                        // CITIZEN_ACCOUNT_ALREADY_ACTIVATED, while an empty or unknown value makes
                        // valueOf throw, which is logged.
                        retValue[0] = KnownError.valueOf(((CNSServiceException) cnsException).optField("errorCode").toUpperCase(Locale.ROOT));
                    } catch (Exception ex) {
                        CNSLog.w(ex);
                    }
                });

        return retValue[0];
    }
}
