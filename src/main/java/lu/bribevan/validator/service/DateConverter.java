package lu.bribevan.validator.service;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lu.bribevan.validator.lang.util.ObjectConverter;

/**
 * Converts between Date and text in the fixed pattern below, in either direction.
 */
public final class DateConverter implements ObjectConverter {

    /**
     * Locale.US keeps the digits ASCII whatever the device locale; the device's default time zone
     * applies. Each converter has its own, since a SimpleDateFormat can't be shared by threads.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    @Override
    public boolean canConvert(Class<?> fromClass, Class<?> toClass) {

        return (String.class.equals(fromClass) || String.class.equals(toClass))
                && (Date.class.equals(fromClass) || Date.class.equals(toClass));
    }

    @Override
    public Object convert(Object value, Class<?> toClass) throws ClassCastException {

        if (!canConvert(value.getClass(), toClass))
            throw new ClassCastException();

        if (String.class.equals(toClass)) {

            return dateFormat.format((Date) value);
        } else {

            try {
                return dateFormat.parse((String) value);
            } catch (ParseException e) {
                // Unparseable text is reported as ClassCastException, as the converter contract
                // expects.
                throw new ClassCastException(e.toString());
            }
        }
    }
}
