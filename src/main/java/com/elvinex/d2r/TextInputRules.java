package com.elvinex.d2r;

import java.math.BigInteger;

/**
 * The rules of the engine's text input (DmActivity.openInput): the text kept while typing, and
 * whether a hero name may be confirmed. A name holds letters and may hold '-' or '_', but not
 * first or last; it has at least two characters, or none for a random name.
 */
final class TextInputRules {
	private TextInputRules() {}

	static final int NAME_MIN = 2;

	/** The text cut to maxChars; digits only up to numericMax, or a name's characters only. */
	static String normalize(String text, int maxChars, boolean nameRule, int numericMax)
	{
		StringBuilder b = new StringBuilder();
		if (text != null) for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (numericMax >= 0 ? c >= '0' && c <= '9' : !nameRule || nameChar(c)) b.append(c);
		}
		if (maxChars > 0 && b.length() > maxChars) b.setLength(maxChars);
		String s = b.toString();
		if (numericMax >= 0 && !s.isEmpty()
			&& new BigInteger(s).compareTo(BigInteger.valueOf(numericMax)) > 0)
			return String.valueOf(numericMax);
		return s;
	}

	/** 0 a valid (or blank) name, 1 too short, 2 a '-' or '_' first or last. */
	static int nameError(String name)
	{
		if (name.isEmpty()) return 0;
		if (name.length() < NAME_MIN) return 1;
		if (!Character.isLetter(name.charAt(0)) || !Character.isLetter(name.charAt(name.length() - 1))) return 2;
		return 0;
	}

	private static boolean nameChar(char c)
	{
		return Character.isLetter(c) || c == '-' || c == '_';
	}
}
