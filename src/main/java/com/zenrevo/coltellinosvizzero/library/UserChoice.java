/*
 * One recorded answer: box id, target field or variable, selected values.
 */
package com.zenrevo.coltellinosvizzero.library;

public class UserChoice {
	public int boxId;
	public String sqlField;
	public String []selectedValues;
	public boolean unbound;
}
