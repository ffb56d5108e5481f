/*
 * Converts values among strings, booleans, the boxed or primitive number classes and BigDecimal,
 * each classified by the nested PrimitiveType enum. convert maps the value's runtime class and the
 * target class to PrimitiveTypes. Numeric sources go straight to BigDecimal or through
 * convertNumber, and strings and booleans go through their own converters. Anything outside the
 * table raises ClassCastException, and canConvert runs the same table check up front.
 */
package lu.bribevan.validator.lang.util;

import java.math.BigDecimal;

public final class PrimitiveObjectConverter implements ObjectConverter {

	/**
	 * Only these exact strings read as true, and the caller lowercases first: "TRUE" gives true,
	 * while "yes" or "2" give false.
	 */
	private static final String[] BOOLEAN_TRUES = {"1", "true"};

	private synchronized Boolean parseBoolean(String str) {
		for(String x : BOOLEAN_TRUES)
			if(x.equals(str))
				return true;
		return false;
	}

	/**
	 * Narrowing follows Number's rules, so Long 300 to BYTE gives 44. BIG_DECIMAL goes through
	 * toString, so Double 0.1 becomes BigDecimal 0.1 rather than its binary expansion.
	 */
	private Object getNumberValue(Number number, PrimitiveType target) {
		switch (target) {
		case LONG:
			return number.longValue();
		case INTEGER:
			return number.intValue();
		case SHORT:
			return number.shortValue();
		case BYTE:
			return number.byteValue();
		case FLOAT:
			return number.floatValue();
		case DOUBLE:
			return number.doubleValue();
		case BIG_DECIMAL:
			return new BigDecimal(number.toString());
		default:
			return number;
		}
	}

	/**
	 * Numeric targets use the standard parse methods, which throw NumberFormatException on text
	 * like "12a", or on "1.5" for the integer types; a STRING target returns the input unchanged.
	 */
	private Object convertString(String str, PrimitiveType target) {
		switch (target) {
		case BOOLEAN:
			return parseBoolean(str.toLowerCase());
		case LONG:
			return Long.parseLong(str);
		case INTEGER:
			return Integer.parseInt(str);
		case SHORT:
			return Short.parseShort(str);
		case BYTE:
			return Byte.parseByte(str);
		case FLOAT:
			return Float.parseFloat(str);
		case DOUBLE:
			return Double.parseDouble(str);
		case BIG_DECIMAL:
			return new BigDecimal(str);
		default:
			return str;
		}
	}

	private Object convertBigDecimal(BigDecimal number, PrimitiveType target) {
		switch (target) {
		case STRING:
			return number.toString();
		case BOOLEAN:
			return number.intValue() != 0;
		case LONG:
			return number.longValue();
		case INTEGER:
			return number.intValue();
		case SHORT:
			return number.shortValue();
		case BYTE:
			return number.byteValue();
		case FLOAT:
			return number.floatValue();
		case DOUBLE:
			return number.doubleValue();
		default:
			return number;
		}
	}

	/**
	 * A numeric target gets 1 or 0 run through getNumberValue, so true to BIG_DECIMAL gives 1; a
	 * BOOLEAN target returns the same Boolean.
	 */
	private Object convertBoolean(Boolean bool, PrimitiveType target) {
		Object res = bool;
		if(PrimitiveType.isNumber(target))
			res = getNumberValue(bool ? 1 : 0, target);
		else if(target == PrimitiveType.STRING)
			res = bool.toString();
		return res;
	}

	private Object convertNumber(Number number, PrimitiveType target) {
		// intValue truncates first, so 0.5 converts to false and -1.2 to true.
		if(target == PrimitiveType.BOOLEAN)
			return number.intValue() == 0 ? false : true;
		if(PrimitiveType.isNumber(target))
			return getNumberValue(number, target);
		// Only STRING is left at this point, because convert rejects INVALID targets before
		// calling.
		return number.toString();
	}

	public static boolean isSimpleType(Class<?> clazz) {
		return PrimitiveType.ofClass(clazz) != PrimitiveType.INVALID;
	}

	@Override
	public boolean canConvert(Class<?> fromClass, Class<?> toClass) {
		return isSimpleType(fromClass) && isSimpleType(toClass);
	}

	@Override
	public Object convert(Object val, Class<?> toClass) throws ClassCastException {
		// val must be non-null, because its runtime class is read.
		PrimitiveType source = PrimitiveType.ofClass(val.getClass());
		PrimitiveType target = PrimitiveType.ofClass(toClass);
		if(source != PrimitiveType.INVALID && target != PrimitiveType.INVALID) {
			// BIG_DECIMAL also counts as a number, so every numeric source is handled here. For
			// example, Double 2.7 to int gives 2, and any number to BigDecimal parses its
			// toString.
			if(PrimitiveType.isNumber(source))
				return target == PrimitiveType.BIG_DECIMAL ? new BigDecimal(val.toString()) : convertNumber((Number)val, target);
			switch (source) {
			case STRING:
				return convertString((String)val, target);
			case BOOLEAN:
				return convertBoolean((Boolean)val, target);
			case BIG_DECIMAL:
				return convertBigDecimal((BigDecimal) val, target);
			}
		}
		throw new ClassCastException();
	}

	public enum PrimitiveType {
		STRING,
		BOOLEAN,
		LONG,
		INTEGER,
		SHORT,
		BYTE,
		FLOAT,
		DOUBLE,
		BIG_DECIMAL,
		INVALID;

		/**
		 * Row order must match the enum constant order, because ofClass turns a row index into
		 * values()[i]. INVALID has no row, so its ordinal equals the row count.
		 */
		static final Class<?>[][] CLASSES = {
				{String.class, String.class},
				{Boolean.class, boolean.class},
				{Long.class, long.class},
				{Integer.class, int.class},
				{Short.class, short.class},
				{Byte.class, byte.class},
				{Float.class, float.class},
				{Double.class, double.class},
				{BigDecimal.class, BigDecimal.class},
		};

		/**
		 * Scans both columns of each row: int.class matches row 3 and yields INTEGER, while an
		 * unlisted class such as Character runs off the end and yields INVALID.
		 */
		public static PrimitiveType ofClass(Class<?> clazz) {
			int i = 0;
			for(; i < CLASSES.length; ++i)
				if(CLASSES[i][0].equals(clazz) || CLASSES[i][1].equals(clazz))
					break;
			return i == CLASSES.length ? INVALID : values()[i];
		}

		/**
		 * The ordinal check excludes INVALID. Of the rest, LONG through BIG_DECIMAL map to Number
		 * subclasses, while STRING and BOOLEAN do not.
		 */
		public static boolean isNumber(PrimitiveType primitiveType) {
			return primitiveType.ordinal() < CLASSES.length && (Number.class.isAssignableFrom(CLASSES[primitiveType.ordinal()][0]) || Number.class.isAssignableFrom(CLASSES[primitiveType.ordinal()][1]));
		}

		public static boolean isNumber(Class<?> clazz) {
			return isNumber(ofClass(clazz));
		}

		public Object defaultValue() {
			switch (this) {
				case STRING:
					return "";
				case BOOLEAN:
					return false;
				case LONG:
					return 0L;
				case INTEGER:
					return 0;
				case SHORT:
					return (short)0;
				case BYTE:
					return (byte)0;
				case FLOAT:
					return 0.f;
				case DOUBLE:
					return 0.;
				case BIG_DECIMAL:
					return BigDecimal.ZERO;
			}
			// Reached only by INVALID.
			return null;
		}

		public static Object defaultValue(PrimitiveType primitiveType) {
			return primitiveType.defaultValue();
		}
		public static Object defaultValue(Class<?> clazz) {
			return defaultValue(ofClass(clazz));
		}
	}
}
