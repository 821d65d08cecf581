/*
 * Orders list values numerically when both values match the numeric pattern, and
 * case-insensitively as strings otherwise. Example: "9" sorts before "10" because both are
 * numeric, while "10" against "abc" is a string comparison.
 */
package com.zenrevo.coltellinosvizzero.library;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BLListValueComparator implements Comparator<BLListValue> {
	
	@Override
	public int compare(BLListValue lv1,BLListValue lv2) {
		String value1 = lv1.value();
		String value2 = lv2.value();
		int result = 1;
		float f1 = 0;
		float f2 = 0; 
		if (isNumeric(value1) && isNumeric(value2)) {
			f1 = Float.parseFloat(value1);
			f2 = Float.parseFloat(value2);
			if (f1 > f2) {
				result = 1;
			} else if (f1 < f2) {
				result = -1;
			} else {
				result = 0;
			}
		} else {
			if (value1.compareToIgnoreCase(value2) > 0) {
				result = 1;
			} else if (value1.compareToIgnoreCase(value2) < 0) {
				result = -1;
			} else {
				result = 0;
			}
		}
		return result;
	}
	
	private boolean isNumeric(String aStringValue) {
		// Accepts an optional sign followed by digits with an optional fraction, or by a leading
		// dot, such as "-2." or ".5". It rejects "" and "1e3", and the pattern is compiled again
		// on every call.
		Pattern pattern = Pattern
				.compile("^[-+]?(\\d+\\.?\\d*|\\.\\d+)$");
		Matcher matcher = pattern.matcher(aStringValue);
		return matcher.matches();
	}

}
