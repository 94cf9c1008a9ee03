package com.prirenex.prirenex.logic;

import android.content.Context;

import java.util.Locale;

/**
 * Formatting helpers for durations and amounts.
 */
public class PrireNexUtils {

	/**
	 * Hours as days and hours, in the context's locale: 5 gives "5 h", 53 gives "2 d 5 h". A
	 * negative count (a deadline already passed) keeps its sign: -5 gives "-5 h".
	 */
	public static String getDurationString(int hours, Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		String sign = hours < 0 ? "-" : "";
		int h = Math.abs(hours);
		if (h < 24) {
			return String.format(locale, "%s%d h", sign, h);
		}
		return String.format(locale, "%s%d d %d h", sign, h / 24, h % 24);
	}

	/**
	 * Cents as units with two decimals: 1250 and "," give "12,50"; 5 gives "0,05".
	 */
	public static String getCurrencyString(int cents, String decimalSeparator) {
		String sign = cents < 0 ? "-" : "";
		int c = Math.abs(cents);
		int fraction = c % 100;
		return sign + (c / 100) + decimalSeparator + (fraction < 10 ? "0" : "") + fraction;
	}
}
