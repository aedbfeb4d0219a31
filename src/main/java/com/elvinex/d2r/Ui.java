package com.elvinex.d2r;

import android.content.Context;

import java.util.Locale;

/**
 * Picks the Russian or the English text by the front's language choice.
 */
final class Ui {

	/** The front's preference file. */
	static final String PREFS = "front";

	/**
	 * The "ui_lang" choice; with none made, ru for a ru-uk-be system,
	 * else en.
	 */
	static boolean ru(final Context context) {
		final String ui = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
				.getString("ui_lang", "");
		// A stored "ru" or "en" wins; any other value, including none, falls back to the system
		// language.
		return ui.equals("ru") ? true : ui.equals("en") ? false
				: Locale.getDefault().getLanguage().equals("ru")
				|| Locale.getDefault().getLanguage().equals("uk")
				|| Locale.getDefault().getLanguage().equals("be");
	}

	/**
	 * The text for the front's language.
	 */
	static String t(final Context context, final String ru, final String en) {
		return ru(context) ? ru : en;
	}
}
