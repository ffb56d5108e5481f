/*
 * Converts OkHttp cookies to a JSON string and back, so a cookie can be stored as text. canConvert
 * accepts only a String and Cookie pair, in either direction. convert checks that pair first, then
 * picks the direction from toClass.
 */
package lu.bribevan.validator.service;

import lu.bribevan.validator.lang.util.ObjectConverter;

import okhttp3.Cookie;

import org.json.JSONException;
import org.json.JSONObject;

public final class CookieConverter implements ObjectConverter {

    @Override
    public boolean canConvert(Class<?> fromClass, Class<?> toClass) {

        return (fromClass.equals(String.class) || toClass.equals(String.class))
                && (fromClass.equals(Cookie.class) || toClass.equals(Cookie.class));
    }

    @Override
    public Object convert(final Object value, final Class<?> toClass) throws ClassCastException {

        // value must be non-null, since its class is read; any other type pair fails with
        // ClassCastException.
        if (!canConvert(value.getClass(), toClass))
            throw new ClassCastException();

        if (String.class.equals(toClass)) {

            final Cookie cookie = (Cookie) value;

            try {
                // httpOnly, hostOnly, secure and persistent are written here and read back by the
                // reverse branch.
                return new JSONObject().put("name", cookie.name())
                        .put("value", cookie.value())
                        .put("domain", cookie.domain())
                        .put("expiresAt", cookie.expiresAt())
                        .put("httpOnly", cookie.httpOnly())
                        .put("hostOnly", cookie.hostOnly())
                        .put("path", cookie.path())
                        .put("secure", cookie.secure())
                        .put("persistent", cookie.persistent()).toString();
            } catch (JSONException e) {
                throw new ClassCastException(e.toString());
            }
        } else {

            try {
                final JSONObject jsValue = new JSONObject((String) value);
                // name, value, path and domain are required: a missing one raises JSONException,
                // which is rethrown as ClassCastException like any other parse failure.
                final Cookie.Builder builder = new Cookie.Builder().name(jsValue.getString("name"))
                        .value(jsValue.getString("value"))
                        .path(jsValue.getString("path"));
                // A true hostOnly selects hostOnlyDomain, which limits the cookie to that exact
                // host; an absent key counts as false.
                if (jsValue.optBoolean("hostOnly")) builder.hostOnlyDomain(jsValue.getString("domain"));
                else builder.domain(jsValue.getString("domain"));
                // persistent defaults to true when the key is missing; false skips expiresAt,
                // which leaves a session cookie.
                if (jsValue.optBoolean("persistent", true)) builder.expiresAt(jsValue.getLong("expiresAt"));
                if (jsValue.optBoolean("secure")) builder.secure();
                if (jsValue.optBoolean("httpOnly")) builder.httpOnly();
                return builder.build();
            } catch (JSONException e) {
                throw new ClassCastException(e.toString());
            }
        }
    }
}
