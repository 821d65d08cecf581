/*
 * Records one history step: the box, the user's choice and the user variables in effect, with
 * lookup of a variable by name.
 */
package com.zenrevo.coltellinosvizzero.library;

import java.util.ArrayList;

public class HistoryElement {
	public ArrayList<UserVariable> userVariables;
	public BLBox box;
	public UserChoice userChoice;
	
	public HistoryElement(){
		userVariables=new ArrayList<UserVariable>();
	}
	@Override
	protected void finalize() throws Throwable {
		userVariables.clear();
		userVariables = null;
		super.finalize();
	}
	
	public void addUserVariable(UserVariable uv){
		if(uv!=null)
			userVariables.add(uv);
	}
	
	/**
	 * Scans in insertion order and returns the first variable whose name matches, or null if none
	 * does.
	 */
	public UserVariable userVariableByName(String name){
		UserVariable retval=null;
		for(int i=0; i<this.userVariables.size(); i++){
			UserVariable uv = this.userVariables.get(i);
			if(uv.name.equals(name)){
				retval=uv;
				break;
			}
		}
		return retval;
	}
	
	public void removeUserVariables(){
		this.userVariables.clear();
	}
}
