/*
 * Holds one selectable entry of a box (its value, caption, URL and hidden flag) as a view over a
 * shared row map. BLBox renders these entries and sorts them with BLListValueComparator.
 */
package com.zenrevo.coltellinosvizzero.library;

import java.util.HashMap;

public class BLListValue {
    private HashMap<String, Object> data;
    
    public BLListValue(HashMap<String, Object> hm) {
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

    public String value() {
    	return getSafeString("Value");
    }
    
    public String caption() {
    	return getSafeString("Caption");
    }
    
    public String url() {
    	return getSafeString("URL");
    }
    
    public void setCaption(String value) {
        // Writes into the map given at construction, so the change is also visible to whoever else
        // holds that map.
        data.put("Caption", value);
    }
    
    public void setUrl(String value) {
    	data.put("URL", value);
    }
    
    public void setData(HashMap<String, Object> hm){
    	// The old map is emptied before it is replaced, so any other holder of that map sees it
    	// cleared.
    	data.clear();
    	data = null;
    	data = hm;
    }
    
    public boolean hideValue() {
    	return getSafeString("HideValue").equals("1");
    }
}
