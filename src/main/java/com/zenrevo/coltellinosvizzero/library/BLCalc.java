/*
 * Holds one arithmetic step, an Operation string and a numeric Value, read from its row map and
 * applied in sequence by BLBox.calcResult.
 */
package com.zenrevo.coltellinosvizzero.library;

import java.util.HashMap;

public class BLCalc {
    private HashMap<String, Object> data;
    
    public BLCalc(HashMap<String, Object> hm) {
        data = hm;
    }
    
    /*
     * @see java.lang.Object#finalize()
	 */
    protected void finalize() throws Throwable {
    	data.clear();
    	data = null;
    	super.finalize();
    }
    
    /*
     * @param key
     * @return data.get(key) if not null, an empty string otherwise
     */
    private String getSafeString(String key) {
    	Object returnedValue = data.get(key);
    	if (returnedValue == null) {
    		returnedValue = "";
    	} else {
    		returnedValue = (String) data.get(key);
    	}
    	return (String) returnedValue;
    }
    
    public float value() {
    	float returnedValue = 0;
    	
    	// A missing or empty Value gives 0, and non-numeric text throws NumberFormatException.
    	String objValue = getSafeString("Value");
    	if (!objValue.equals(""))
    		returnedValue = Float.parseFloat(objValue);
    	return returnedValue;
    }
    
    public String operation() {
    	return getSafeString("Operation");
    }
}
