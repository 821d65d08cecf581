/*
 * A name and value pair stored for a step's variable.
 */
package com.zenrevo.coltellinosvizzero.library;

public class UserVariable {
	public String name;
	public String value;
}
