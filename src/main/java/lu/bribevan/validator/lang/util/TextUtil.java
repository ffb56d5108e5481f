/*
 * String helpers for phone numbers, case-insensitive search, joining and per-character validation.
 */
package lu.bribevan.validator.lang.util;

import android.net.Uri;

public final class TextUtil {

	private TextUtil() { }

	/**
	 * Keeps only '+' and digits, so "+352 (12) 34-5" becomes "+35212345"; isDigit also accepts
	 * non-ASCII digits.
	 */
	public static String tryMakePhoneNumber(String str) {
		StringBuilder builder = new StringBuilder();
		for(int i = 0; i < str.length(); ++i) {
			char c = str.charAt(i);
			if(c == '+' || Character.isDigit(c))
				builder.append(c);
		}
		return builder.toString();
	}

	public static Uri tryMakePhoneUri(String number) {
		return Uri.parse("tel://" + tryMakePhoneNumber(number));
	}

	public static boolean textContains(String text, String term) {
		// Null or empty text gives false before term is touched.
		return text != null && !text.isEmpty() ? text.toLowerCase().contains(term.toLowerCase()) : false;
	}

	/**
	 * Null and empty entries are skipped, and the delimiter goes only between kept ones: ("-",
	 * "a", "", null, "b") gives "a-b".
	 */
	public static String joinNonEmpty(String delim, String... strs) {
		String prev = null;
		StringBuilder builder = new StringBuilder();
		for(int i = 0; i < strs.length; ++i) {
			if(strs[i] != null && !strs[i].isEmpty()) {
				if(prev != null)
					builder.append(delim);
				builder.append(strs[i]);
				prev = strs[i];
			}
		}
		return builder.toString();
	}

	/**
	 * Returns the index of the first condition that no character satisfies, or -1 otherwise. For
	 * "abc1" with isDigit then isUpperCase the result is 1, and an empty string always gives -1.
	 */
	public static int validateChars(String str, ObjectCondition<Character>... conditions) {
		for(int i = 0; i < conditions.length; ++i) {
			ObjectCondition<Character> condition = conditions[i];
			for (int j = 0; j < str.length(); ++j)
				if(condition.accept(str.charAt(j)))
					break;
				else if(j == str.length() - 1)
					return i;
		}
		return -1;
	}
}
