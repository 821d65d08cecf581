/*
 * Holds app-wide constants: splash timing switches, integer codes for box types and visibility
 * modes, the logging switch read by Logger, and a URL template for viewing PDFs, plus one string
 * helper.
 */
package com.zenrevo.coltellinosvizzero.library;

public class Common {
	public static final boolean USE_ABB_SPLASH = false;
	public static final boolean TOUCH_ABORT_SPLASH = true;
	public static final int DEFAULT_SPLASH_TIME = 4000;
	
	// Splash time in millisecond
	public static final int ABB_SPLASH_TIME = (int) (2.5 * 1000);
	
	/**
	 * Box type codes run from 1 to 8, while the visibility codes below start at 0.
	 */
	public static final int BLBoxType_BLBoxTypeCombo=1;
	public static final int BLBoxType_BLBoxTypeMultiChoice=2;
	public static final int BLBoxType_BLBoxTypeOnOff=3;
	public static final int BLBoxType_BLBoxTypeRadio=4;
	public static final int BLBoxType_BLBoxTypeSelect=5;
	public static final int BLBoxType_BLBoxTypeLink=6;
	public static final int BLBoxType_BLBoxTypeCalc=7;
	public static final int BLBoxType_BLBoxTypeHTML=8;
	
	public static final int BLBoxVisibility_BLBoxVisibilityVisible=0;
	public static final int BLBoxVisibility_BLBoxVisibilityAlwaysHidden=1;
	public static final int BLBoxVisibility_BLBoxVisibilityVisibleOnlyWithMultipleChoice=2;
	
	public static final boolean WRITE_LOG=true;
	/**
	 * Whitespace-only text counts as non-empty.
	 */
	public static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }
	
	/**
	 * The page URL replaces %s; Browser uses the gview string below to spot URLs that are already
	 * wrapped.
	 */
	public static String DOCS_GOOGLE_COM="http://docs.google.com/gview?embedded=true&url=%s";
	public static String DOCS_GOOGLE_COM_GVIEW="docs.google.com/gview";
	
	

}
