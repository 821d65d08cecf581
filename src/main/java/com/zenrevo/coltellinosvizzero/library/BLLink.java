/*
 * Holds one link condition read from a row map, namely a Field, an Operation and a Value, which
 * BLBox.isLinkableWithUserChoice checks against a UserChoice.
 */
package com.zenrevo.coltellinosvizzero.library;

import java.util.HashMap;

public class BLLink {
    private HashMap<String, Object> data;
    
    public BLLink(HashMap<String, Object> hm) {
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
    
    public int boxId() {
    	// Returns -1 when BoxId is missing or empty.
    	int returnedValue = -1;
    	
    	String objValue = getSafeString("BoxId");
    	if (!objValue.equals(""))
    		returnedValue = Integer.parseInt(objValue);
    	return returnedValue;
    }
    
    public String field() {
    	return getSafeString("Field");
    }
    
    public String operation() {
    	return getSafeString("Operation");
    }
    
    public String value() {
    	return getSafeString("Value");
    }
    
    public boolean isEmptyLink() {
    	// When all three are empty, BLBox treats the link as always passing.
    	return (field().equals("") && operation().equals("") && value().equals(""));
    }
}
