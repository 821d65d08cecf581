/*
 * Wraps one box node's row map, with keys such as BoxId, BoxType and Caption, together with the
 * links, list values and calc expressions that are attached to it after construction. Its list
 * values are rendered into HTML fragments: combo options, a radio table, a checkbox table, labels
 * and a link list. It decides from its link expressions whether the box follows from a previous
 * UserChoice, and it applies its calc steps to a numeric base value. List values are re-sorted
 * with BLListValueComparator on every add, while links and calcs are added only if indexOf does
 * not already find them. Optional keys are read through getSafeString, and required numeric keys
 * are parsed directly.
 */
package com.zenrevo.coltellinosvizzero.library;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class BLBox {
    /**
     * Stored as the map passed in and not copied, so later changes made by the caller show through
     * here.
     */
    private HashMap<String, Object> data;
    /**
     * Evaluated in insertion order by isLinkableWithUserChoice, where the first link that passes
     * decides the result.
     */
    private ArrayList<BLLink> links;
    private ArrayList<BLListValue> listValues;
    private ArrayList<BLCalc> calcExpressions;

    public BLBox(HashMap<String, Object> hm) {
        data = hm;
        links = new ArrayList<BLLink>();
        listValues = new ArrayList<BLListValue>();
        calcExpressions = new ArrayList<BLCalc>();
    }
    
    /*
     * @see java.lang.Object#finalize()
	 */
    protected void finalize() throws Throwable {
    	links.clear();
    	listValues.clear();
    	links = null;
    	listValues = null;
    	super.finalize();
    }
    
    /*
     * @param key
     * @return data.get(key) if not null, an empty string otherwise
     */
    private String getSafeString(String key) {
    	// A missing key gives "", and a value that is not a String throws ClassCastException.
    	Object returnedValue = data.get(key);
    	if (returnedValue == null) {
    		returnedValue = "";
    	} else {
    		returnedValue = (String) data.get(key);
    	}
    	return (String) returnedValue;
    }
    
    public boolean hasId(String uid) {
        // Compares the raw strings, so "7" and "07" do not match.
        String value = (String) data.get("BoxId");
        return value.equals(uid);
    }
    
    public boolean linkExists(BLLink link) {
    	// indexOf uses equals, and BLLink as shown does not override it, so only the same object
    	// counts as already present.
    	return links.indexOf(link) > -1;
    }
    
    public void addLink(BLLink link) {
    	if (!linkExists(link)) {
    		links.add(link);
    	}
    }
    
    public boolean hasParent() {
        return !(getSafeString("ParentBoxId").equals(""));
    }
    
    public int boxType() {
        // BoxType must be present and numeric, otherwise parseInt throws NumberFormatException.
        return Integer.parseInt((String) data.get("BoxType"));
    }

    public String htmlFile() {
        // Removes every backslash, so a stored "pages\/a.html" becomes "pages/a.html".
        return ((String) data.get("HTMLFile")).replace("\\","");
    }
    
    public boolean calcExists(BLCalc calc) {
    	return calcExpressions.indexOf(calc) > -1;
    }
    
    public void addCalc(BLCalc calc) {
    	if (!calcExists(calc)) {
    		calcExpressions.add(calc);
    	}
    }
    
    public int boxId() {
        return Integer.parseInt((String)(data.get("BoxId")));
    }
    
    public String sqlField() {
    	return getSafeString("SQLField");
    }
    
    /**
     * Gets options to be included into a HTML combo box from stored list values
     * 
     * @return A String representing a set of html <option> tags - Note: first option is selected by default
     * <br>Options values and caption are populated from {@link BLListValue} data.
     * <br>Should a caption be missing, value is used in place for it
     */
    public String comboValues() {
    	String option = "<option value=\"%s\" %s >%s</option>\n\r";
    	String returnedValue = "";
    	boolean bFirst = true;
    	for (int i = 0; i < listValues.size(); i++) {
    		BLListValue tempValue = listValues.get(i);
    		String caption = tempValue.caption();
    		String selected = "";
    		// The first option is always marked selected, whatever its value.
    		if (bFirst) {
    			selected = "selected";
    			bFirst = false;
    		} 
    		String optionString;
    		// An empty caption falls back to showing the value as the option text.
    		if (caption.equals("")) {
    			optionString = String.format(option, tempValue.value(), selected, tempValue.value());
    		} else {
    			optionString = String.format(option, tempValue.value(), selected, tempValue.caption());
    		}
    		returnedValue += optionString;
    	}
    	return returnedValue;
    }
    
    /**
     * Gets radio button options to be included into a HTML table box from stored list values
     * 
     * @return A String representing html piece of code for table and table rows, with selectable radiobuttons
     * <br>Options values and caption are populated from {@link BLListValue} data.
     * <br>Should a caption be missing, value is used in place for it
     */
    public String radioValues() {
    	// The value is reused as the input id and as the label's for attribute, and all radios
    	// share the name "radio", so only one can be checked.
    	String radio = "<tr><td class=\"riga-radio\"><input type=\"radio\" name=\"radio\" value=\"%s\" id=\"%s\" %s /><label for=\"%s\">%s</label></td></tr>\n";
        String returnedValue = "<table class=\"box-radio\">";
    	boolean bFirst = true;
    	for (int i = 0; i < listValues.size(); i++) {
    		BLListValue tempValue = listValues.get(i);
    		// Hidden values are skipped, so "checked" goes to the first visible value rather than
    		// to the first in the list.
    		if (!tempValue.hideValue()) {
    			String caption = tempValue.caption();
    			String selected = "";
    			if (bFirst) {
    				selected = "checked";
    				bFirst = false;
    			} 
    			String radioString;
    			if (caption.equals("")) {
    				radioString = String.format(radio, tempValue.value(), tempValue.value(), selected, tempValue.value(), tempValue.value());
    			} else {
    				radioString = String.format(radio, tempValue.value(), tempValue.value(), selected, tempValue.value(), tempValue.caption());
    			}
    			returnedValue += radioString;
    		}
    	}
    	returnedValue += "</table>";
    	return returnedValue;
    }

    /**
     * Gets checkbox options to be included into a HTML table box from stored list values
     * 
     * @return A String representing html piece of code for table and table rows, with selectable checkbox
     * <br>Options values and caption are populated from {@link BLListValue} data.
     * <br>Should a caption be missing, value is used in place for it
     */
    public String checkGroupValues() {
    	// Unlike the radio list, nothing is preselected and HideValue is not consulted.
    	String check = "<tr><td><label><input type=\"checkbox\" name=\"check\" value=\"%s\" id=\"%s\">%s</label></td></tr>\n";
        String returnedValue = "<table>";
    	for (int i = 0; i < listValues.size(); i++) {
    		BLListValue tempValue = listValues.get(i);
    		String checkString;
    		if (tempValue.caption().equals("")) {
    			checkString = String.format(check, tempValue.value(), tempValue.value(), tempValue.value());
    		} else {
    			checkString = String.format(check, tempValue.value(), tempValue.value(), tempValue.caption());
    		}
    		returnedValue += checkString;
    	}
    	returnedValue += "</table>";
    	return returnedValue;
    }

    
    public String offValue() {
    	String returnedValue = "OFF";
    	// The caption of the list value whose value is "no" replaces "OFF", even when that caption
    	// is "".
    	BLListValue offLV = listValueForValue("no");
    	if (offLV != null) {
    		returnedValue = offLV.caption();
    	}
    	return returnedValue;
    }
    
    public String onValue() {
    	String returnedValue = "ON";
    	// Same lookup as offValue, but for the value "si", with "ON" as the default.
    	BLListValue onLV = listValueForValue("si");
    	if (onLV != null) {
    		returnedValue = onLV.caption();
    	}
    	return returnedValue;
    }
    
    
    private void orderListValue() {
    	BLListValueComparator comparator = new BLListValueComparator();  
    	// The whole list is re-sorted on each add, so insertion order is lost. Collections.sort is
    	// stable, so entries that compare equal keep their relative order.
    	Collections.sort(listValues,comparator);
    }

    public void addListValue(BLListValue l) {
    	listValues.add(l);
    	orderListValue();
    }
    
    public int parentBoxId() {
        // Returns 0 when ParentBoxId is missing or empty.
        return  hasParent() ? Integer.parseInt(getSafeString("ParentBoxId")) : 0;
    }
    
    /**
     * Checks if this box node is linkable with a previous user choice
     * 
     * @return true if previous user choice (taken in the UserChoice parameter) satisfies the
     * link expression, false otherwise
     */
    public boolean isLinkableWithUserChoice(UserChoice uc) {
    	// Returns false for a null choice and true when there are no links. Each link is then
    	// tried in order: an empty link passes at once, a link on another field is skipped, and a
    	// link on the matching field passes if any selected value satisfies its operation.
    	// Example: the link age >= 18 with selectedValues {"15","20"} fails on 15, then passes on
    	// 20. An unknown operation just moves on to the next link. The numeric operators throw
    	// NumberFormatException on non-numeric text.
    	boolean bLinkable = false;
		if (uc == null) 
			return bLinkable;
		if (links.size() == 0) {
			Logger.LogMessage("BLBox","isLinkableWithUserChoice: No link expressions between these nodes");
			bLinkable = true;
			return bLinkable;
		}
		for (int i = 0; i < links.size(); i++) {
			BLLink l = links.get(i);
			float leftValue = 0;
			float rightValue = 0;
			Logger.LogMessage("BLBox", String.format("isLinkableWithUserChoice: Evaluating link field:%s operation:%s value:%s", l.field(),l.operation(),l.value()));
			Logger.LogMessage("BLBox", String.format("isLinkableWithUserChoice: Checking against uc with sqlField:%s", uc.sqlField));
			// This loop only logs the selected values and has no effect on the result.
			for (int j = 0; j < uc.selectedValues.length; j++) {
				String ucValue = uc.selectedValues[j];
				Logger.LogMessage("BLBox", String.format("isLinkableWithUserChoice: uc value:%s", ucValue));
			}
			// An empty link passes before its field is checked, so it makes the box linkable
			// whatever the choice is.
			if (l.isEmptyLink())
				return true;
			// A link on another field, or a matching field whose operation fails, moves to the next
			// link.
			if (!(l.field().equals(uc.sqlField))) {
				continue;
			} else {
				if (l.operation().equals("Equal")) {
					for (int j = 0; j < uc.selectedValues.length; j++) {
						String ucValue = uc.selectedValues[j];
						if (l.value().equals(ucValue)) {
							return true;
						}
					}
				} 
				if (l.operation().equals("NotEqual")) {
					for (int j = 0; j < uc.selectedValues.length; j++) {
						String ucValue = uc.selectedValues[j];
						// NotEqual passes as soon as any one selected value differs, so {"a","b"}
						// passes against "a".
						if (!l.value().equals(ucValue)) {
							return true;
						}
					}
				}
				if (l.operation().equals("<")) {
					rightValue = Float.parseFloat(l.value());
					for (int j = 0; j < uc.selectedValues.length; j++) {
						String ucValue = uc.selectedValues[j];
						leftValue = Float.parseFloat(ucValue);
						if (leftValue < rightValue)
							return true;
					}
				}
				if (l.operation().equals("<=")) {
					rightValue = Float.parseFloat(l.value());
					for (int j = 0; j < uc.selectedValues.length; j++) {
						String ucValue = uc.selectedValues[j];
						leftValue = Float.parseFloat(ucValue);
						if (leftValue <= rightValue)
							return true;
					}
				}
				if (l.operation().equals(">")) {
					rightValue = Float.parseFloat(l.value());
					for (int j = 0; j < uc.selectedValues.length; j++) {
						String ucValue = uc.selectedValues[j];
						leftValue = Float.parseFloat(ucValue);
						if (leftValue > rightValue)
							return true;
					}
				}
				if (l.operation().equals(">=")) {
					rightValue = Float.parseFloat(l.value());
					for (int j = 0; j < uc.selectedValues.length; j++) {
						String ucValue = uc.selectedValues[j];
						leftValue = Float.parseFloat(ucValue);
						if (leftValue >= rightValue)
							return true;
					}
				}
			}
		}			
		return bLinkable;
    }
        
    public String caption() {
        return  getSafeString("Caption");
    }
    
    public String description() {
        return  getSafeString("Description");
    }
        
    public String iconImage() {
        return getSafeString("IconImage").replace("\\","");
    }
    
    public String layoutImage() {
    	return  getSafeString("LayoutImage").replace("\\","");
    }
    
    public String variableName() {
    	return  getSafeString("VariableName");
    }
    
    public String calcResult(String baseValue) {
    	// The steps apply left to right with no precedence: base "10" with the calcs [+5, *2]
    	// gives 30. An unknown operation is skipped, and dividing by 0 gives Infinity.
    	float returnedValue = Float.parseFloat(baseValue);
    	BLCalc c = null;
    	for (int i = 0; i < calcExpressions.size(); i++) {
    		c = calcExpressions.get(i);
    		if (c.operation().equals("+")) {
    			returnedValue += c.value();
    		} else if (c.operation().equals("-")) {
    			returnedValue -= c.value(); 
    		} else if (c.operation().equals("*")) {
    			returnedValue *= c.value();
    		} else if (c.operation().equals("/")) {
    			returnedValue /= c.value();
    		}
    	}
    	// %f uses the default locale, so 30 comes out as "30.000000", or as "30,000000" under an
    	// Italian locale.
    	return String.format("%f", returnedValue);
    }
    
    public String listValuesAsLinks() {
    	String returnedValue = "<ul>";
    	for (int i = 0; i < listValues.size(); i++) {
    		BLListValue lv = listValues.get(i); 
    		returnedValue += String.format("<li><a href=\"%s\">%s</a></li>", lv.url(), lv.caption());
    	}
    	returnedValue += "</ul>";
    	return returnedValue;
    }
    
    public BLListValue listValueForValue(String value) {
    	BLListValue returnedValue = null;
    	// Returns the first match in sorted order, or null if no value matches.
    	for (int i = 0; i < listValues.size(); i++) {
    		BLListValue lv = listValues.get(i);
    		if (lv.value().equals(value)) {
    			returnedValue = lv;
    			break;
    		}
    	}
    	return returnedValue;
    }
    
    public void removeAllListValues() {
    	listValues.clear();
    }
    
    public String help() {
    	return getSafeString("Help");
    }
    
    public int visible() {
    	// Visible must be numeric, and a missing key becomes "", which makes parseInt throw.
    	return Integer.parseInt(getSafeString("Visible"));
    }
    
    public int numberOfListValues() {
    	return listValues.size();
    }
    
    public int numberOfVisibleListValues() {
    	int returnedValue = 0;
    	for (int i = 0; i < listValues.size(); i++) {
    		BLListValue tempValue = listValues.get(i);
    		if (!tempValue.hideValue())
    			returnedValue++;
    	}
    	return returnedValue;
    }
    
    public String listValuesAsLabels() {
    	String returnedValue = "";
        // Every label gets a hidden input with the same name and id "hid".
        String label = "<label>%s</label><input type=\"hidden\" name=\"hid\" id=\"hid\" value=\"%s\">";
    	for (int i = 0; i < listValues.size(); i++) {
    		BLListValue l = listValues.get(i);
    		String labelString;
    		if (l.caption().equals("")) 
    			labelString = String.format(label, l.value(), l.value());
    		else 
    			labelString = String.format(label, l.caption(), l.value());

    		returnedValue += labelString;
    	}
    	return returnedValue;
    }
    
    public boolean isUserSelectionBox() {
        boolean returnedValue = false;
    	// Exactly six box types count as user selection, and any other type gives false.
    	switch (boxType()) {
	        case Common.BLBoxType_BLBoxTypeCombo:
	        	returnedValue = true;
	        	break;
	        case Common.BLBoxType_BLBoxTypeMultiChoice:
	        	returnedValue = true;
	        	break;
	        case Common.BLBoxType_BLBoxTypeOnOff:
	        	returnedValue = true;
	        	break;
	        case Common.BLBoxType_BLBoxTypeRadio:
	        	returnedValue = true;
	        	break;
	        case Common.BLBoxType_BLBoxTypeSelect:
	        	returnedValue = true;
	        	break;
	        case Common.BLBoxType_BLBoxTypeCalc:
	        	returnedValue = true;
	        	break;
	        default:
	        	returnedValue = false;
	        	break;
    	}
    	return returnedValue;
    }
    
    /**
     * 
     * @return true if box is associated to some result page, false otherwise 
     */
    public boolean isResult() {
    	boolean bResult = false;
    	// Only the exact string "1" counts, so "true" or " 1" give false.
    	if (getSafeString("Result").equals("1"))
    		bResult = true;
    	return bResult;
    }

    /**
     * @return true if the HideNextButton flag of this box is set to "1", false otherwise
     */
    public boolean hideNextButton() {
    	boolean bResult = false;
    	if (getSafeString("HideNextButton").equals("1"))
    		bResult = true;
    	return bResult;
    }
}
