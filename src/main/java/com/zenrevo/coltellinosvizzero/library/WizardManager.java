/*
 * Drives a step-by-step wizard over boxes read from a database. load() reads every Boxes row,
 * attaches link and calc rows to their box by BoxId, and picks the first parentless box as the
 * start. Each shown step pushes a history entry holding currentBox and a copy of the previous
 * entry's user variables. The user's choice and variables are then stored on that newest entry.
 * The next box is found among the children of currentBox by testing stored choices, and the same
 * choices become OR-groups joined by AND in the Products queries that fill list values and fetch a
 * product row.
 */
package com.zenrevo.coltellinosvizzero.library;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class WizardManager {
	/**
	 * Taken from AppDelegate.getAppDelegate(); the load methods skip their work while it is null.
	 */
	private AppDelegate app = null;
	public ArrayList <BLBox> boxes;
	/**
	 * One entry per shown step, oldest first; each entry pairs the box shown with the choice made
	 * on it, so stepping back pops entries.
	 */
	public ArrayList <HistoryElement> history;
	public BLBox startingBox;
	public BLBox currentBox;
	
	public WizardManager() {
		app = AppDelegate.getAppDelegate();
		this.boxes = new ArrayList <BLBox> ();
		this.history = new ArrayList <HistoryElement> ();
		startingBox = null;
		currentBox = null;
	}
	
	@Override
	protected void finalize() throws Throwable {
		this.boxes.clear();
		this.history.clear();
		this.boxes = null;
		this.history = null;
		super.finalize();
	}
	
	/**
	 * Each row map becomes one box, appended in query order; that order decides which parentless
	 * box findStartingBox picks.
	 */
	public void loadBoxes () {
		if (app != null) {
			String query = "select * from Boxes";
			ArrayList <Object> dd = app.listQuery(query, null);
			for (Object elem:dd) {
				@SuppressWarnings("unchecked")
				HashMap <String, Object> d = (HashMap <String, Object>) elem;
				BLBox box = new BLBox (d);
				boxes.add(box);
			}
			Logger.LogMessage("WizardManager", String.format ("loadBoxes: %d", dd.size()));
		}
	}
	
	/**
	 * Rows come sorted by BoxId, ListOrder, Value, so each box receives its values in list order;
	 * rows whose BoxId matches no loaded box are skipped, so boxes must be loaded first.
	 */
	public void loadListValues () {
		if (app != null) {
			String query = "select * from ListValues order by BoxId, ListOrder, Value";
			ArrayList <Object> dd = app.listQuery(query, null);
			for (Object elem:dd) {
				@SuppressWarnings("unchecked")
				HashMap <String, Object> d = (HashMap <String, Object>) elem;
				BLBox box = this.boxWithId((String)d.get("BoxId"));
				if (box != null) {
					BLListValue listValue = new BLListValue (d);
					box.addListValue (listValue);
				}
			}
			Logger.LogMessage("WizardManager", String.format ("loadListValues: %d", dd.size()));
		}
	}
	
	/**
	 * Each link goes to the box named by its BoxId; rows for unknown boxes are dropped without a
	 * log.
	 */
	public void loadLinks () {
		if (app != null) {
			String query = "select * from LinkExpressions";
			ArrayList <Object> dd = app.listQuery(query, null);
			for (Object elem:dd) {
				@SuppressWarnings("unchecked")
				HashMap <String, Object> d = (HashMap <String, Object>) elem;
				BLBox box = this.boxWithId((String)d.get("BoxId"));
				if (box != null) {
					BLLink link = new BLLink (d);
					box.addLink (link);
				}
			}
			Logger.LogMessage("WizardManager", String.format ("loadLinks: %d", dd.size()));
		}		
	}
	
	public void loadCalcExpressions () {
		if (app != null) {
			String query = "select * from CalcExpressions";
			ArrayList <Object> dd = app.listQuery(query, null);
			for (Object elem:dd) {
				@SuppressWarnings("unchecked")
				HashMap <String, Object> d = (HashMap <String, Object>) elem;
				BLBox box = this.boxWithId ((String)d.get("BoxId"));
				if (box != null) {
					BLCalc calc = new BLCalc (d);
					box.addCalc(calc);
				}
			}
			Logger.LogMessage("WizardManager", String.format ("loadCalcExpressions: %d", dd.size()));
		}
	}
	
	/**
	 * Returns the first box in load order without a parent, or null when there are no boxes or
	 * every box has one.
	 */
	private BLBox findStartingBox () {
		for (BLBox box:this.boxes) {
			if (box.hasParent() == false) return box;
		}
		return null;
	}
	
	/**
	 * Boxes must load before links and calc expressions, since those are matched to boxes by BoxId
	 * through boxWithId.
	 */
	public void load () {
		this.loadBoxes();
		this.loadLinks();
		this.loadCalcExpressions();
		this.startingBox = this.findStartingBox();
		if (this.startingBox == null)
			Logger.LogMessage("WizardManager", "load: Starting box not found!");
		else
			Logger.LogMessage("WizardManager", String.format ("load: Starting box with ID:%d", this.startingBox.boxId()));		
	}

	/**
	 * Linear search; the first box for which hasId is true wins, null when none does.
	 */
	private BLBox boxWithId (String boxId) {
		for (BLBox box:this.boxes) {
			if (box.hasId(boxId)) {
				return box;
			}
		}
		return null;
	}
	
	/**
	 * The history entry records currentBox, not the argument, so callers set currentBox to the box
	 * first, as both callers here do. ArrayList.clone is shallow: the new step gets its own
	 * variable list but shares the UserVariable objects with the previous step. The first entry,
	 * having no previous one, keeps whatever list HistoryElement starts with.
	 */
	public StepController stepControllerForBox (BLBox box) {
		StepController controller = new StepController (app.getNavContext());
		controller.setBox(box);
		loadListValuesForBox(box);
		
		HistoryElement he = new HistoryElement ();
		he.box = this.currentBox;
		he.userChoice = null;
		HistoryElement lastHistory = lastHistory();
		if (lastHistory != null) he.userVariables = (ArrayList <UserVariable>) lastHistory.userVariables.clone();
		history.add (he);
		return controller;
	}
	
	/**
	 * currentBox becomes the starting box before the entry is pushed, so the new entry records it.
	 */
	public StepController stepControllerForStartingBox () {
		this.currentBox = this.startingBox;
		return stepControllerForBox (this.startingBox);
	}
	
	private HistoryElement lastHistory () {
		return history.size() > 0 ? history.get (history.size() - 1) : null;
	}
	
	private void removeLastHistory () {
		if (this.lastHistory() != null) {
			this.history.remove (this.lastHistory());
		}
	}
	
	/**
	 * The choice lands on the newest entry, the step currently shown, replacing any earlier choice
	 * there; with empty history it is dropped.
	 */
	public void addUserChoice (UserChoice userChoice) {
		for (String str:userChoice.selectedValues) {
			Logger.LogMessage("WizardManager", String.format ("addUserChoice: Adding UserChoice with sqlField:%s selectedValue:%s", userChoice.sqlField, str));
		}		
		HistoryElement lastHistory = this.lastHistory();
		if (lastHistory != null) {
			lastHistory.userChoice = userChoice;
		}
	}
	
	/**
	 * The choice stored on the newest entry, or null when none was added or history is empty.
	 */
	public UserChoice lastUserChoice () {
		HistoryElement lastHistory = this.lastHistory();
		return lastHistory != null ? lastHistory.userChoice : null;
	}
	
	/**
	 * Children are the boxes whose parentBoxId equals this box's boxId, kept in load order.
	 */
	public ArrayList <BLBox> boxesWithParent (BLBox box) {
		ArrayList <BLBox> array = new ArrayList <BLBox> ();
		for (BLBox elem:boxes) {
			if (elem.parentBoxId() == box.boxId()) {
				array.add (elem);
				Logger.LogMessage("WizardManager", String.format ("boxesWithParent: Added box %d which has parent %d", elem.boxId(), elem.parentBoxId()));
			}
		}
		return array;
	}
	
	/**
	 * Every child of currentBox is tested without stopping, so when several accept the choice the
	 * last one in load order is returned; null when currentBox is null or no child accepts it.
	 */
	public BLBox boxWithUserChoice (UserChoice userChoice) {
		BLBox retBox = null;
		if (this.currentBox != null) {
			ArrayList <BLBox> boxes = boxesWithParent (this.currentBox);
			
			Logger.LogMessage("WizardManager", "boxWithUserChoice: Checking which one are linkable through user choices");
			for (BLBox box:boxes) {
				if (box.isLinkableWithUserChoice(userChoice)) {
					retBox = box;
				}
			}
		 
		}
		return retBox;
	}
	
	/**
	 * History is scanned oldest first, and each stored choice is tested against the children of
	 * the current box; the first choice that links to a child wins. When none does, currentBox
	 * stays on the shown step and null is returned, after an error is shown.
	 */
	public StepController stepControllerForNextBox () {
		BLBox nextBox = null;
		
		// currentBox must already be set, for example by stepControllerForStartingBox, because it
		// is read here and in boxWithUserChoice.
		Logger.LogMessage("WizardManager", String.format ("Looking for the next box starting from ID:%d", this.currentBox.boxId()));
		
		for (HistoryElement curHistory: this.history) {
			UserChoice curChoice = curHistory.userChoice;
			nextBox = this.boxWithUserChoice(curChoice);
			if (nextBox != null) {
				Logger.LogMessage("WizardManager", String.format("Found Box with ID %d for the next step.", nextBox.boxId()));
				this.currentBox = nextBox;
				return this.stepControllerForBox(nextBox);
			}
		}
		
		Logger.LogException("WizardManager", String.format("No box found for the next step."));	
		this.app.showError("No box found for the next step. Please check the project in the designer. Make sure that the previous step is linked to something and that the conditional links are actually checking on a field that has been chosen by the user.");
		return null;
	}
	
	/**
	 * currentBox must be non-null, since equals is called on it.
	 */
	public boolean isStartingStep () {
		return this.currentBox.equals(this.startingBox);
	}
	
	/**
	 * The first entry is never removed, so stepping back stops at the starting step. For history
	 * [start, A, B], B's entry is popped, currentBox becomes A, and A's entry has
	 * removeUserVariables called on it.
	 */
	public void stepBack () {
		Logger.LogMessage("WizardManager", "stepBack(): History size before removal: " + this.history.size());
		if (this.history.size() > 1) {
			this.removeLastHistory();
			HistoryElement he = this.lastHistory();
			this.currentBox = he.box;
			he.removeUserVariables();
		}		
	}
	
	/**
	 * Stops at the first box whose parent id equals this box's id; isLastStep uses it to detect a
	 * leaf step.
	 */
	public boolean boxHasChildren (BLBox box) {
		boolean ret = false;
		for (BLBox aBox:this.boxes) {
			if (aBox.parentBoxId() == box.boxId()) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * The WHERE clause is built by appending and then trimming. For one choice with field Color
	 * and values red and blue, each value adds "Color = 'x' or " after a "(", the trailing "or " is
	 * cut and ") and " added, and the final "and " is cut, giving "where (Color = 'red' or Color =
	 * 'blue' ) limit 1"; the parentheses keep one choice's values from widening the others' terms.
	 * With no usable choice, the 6 characters "where " are cut instead. Single quotes in
	 * values are doubled to fit in the SQL literal.
	 */
	public ArrayList<Object> productValues () {
		boolean wasQuery = false;
		
		String query = "select * from Products where ";
		for (HistoryElement he:history) {
			UserChoice uc = he.userChoice;
			
			// Only choices with a non-empty sqlField that are not unbound filter products; the
			// others leave the query unchanged.
			if (uc != null && !Common.isEmpty(uc.sqlField) && !uc.unbound) {
				wasQuery = true;
				query += "(";
				for (String aValue:uc.selectedValues) {
					// The "<null>" marker selects rows where the field is SQL NULL, since an =
					// comparison never matches NULL.
					if (aValue.equals("<null>"))
						query += String.format ("%s is null or ", uc.sqlField);			
					else
						query += String.format ("%s = '%s' or ", uc.sqlField, aValue.replace("'", "''"));			
				}
				
				query = query.substring(0, query.length() - 3);
				query += ") and ";
			}
		}
		
		if (history.size() == 0 || !wasQuery)
			query = query.substring(0, query.length() - 6);
		else
			query = query.substring(0, query.length() - 4);
		
		// limit 1 returns at most one Products row, and an empty list when nothing matches.
		query += " limit 1";
		
		Logger.LogMessage("WizardManager", "productValues: Query: " + query);
		
		ArrayList<Object> array = AppDelegate.getAppDelegate().listQuery(query, null);
		Logger.LogMessage("WizardManager", String.format("productValues: Loaded %d rows of values. ", array.size()));
		
		return array;
	}
		
	/**
	 * Rebuilds the box's list in two passes: an optional query over Products when the box has an
	 * sqlField, then the box's ListValues rows for captions.
	 */
	public void loadListValuesForBox (BLBox box) {
		box.removeAllListValues();
		String query;
		ArrayList<Object> array = null;
		
		if (!Common.isEmpty(box.sqlField())) {
			boolean wasQuery = false;
			// Uses the same WHERE building as productValues, so only values still offered by
			// products matching earlier choices appear.
			query = String.format ("select distinct %s from Products where ", box.sqlField());
			for (HistoryElement he:history) {
				UserChoice uc = he.userChoice;
				
				if (uc != null && !TextUtils.isEmpty(uc.sqlField) && !uc.unbound) {
					wasQuery = true;
					query += "(";
					for (String aValue:uc.selectedValues) {
						if (aValue.equals("<null>"))
							query += String.format ("%s is null or ", uc.sqlField);			
						else
							query += String.format ("%s = '%s' or ", uc.sqlField, aValue.replace("'", "''"));
					}
					
					query = query.substring(0, query.length() - 3);
					query += ") and ";
				}					
			}
			
			// With no usable choice and field Size, cutting "where " leaves "select distinct Size
			// from Products", then " order by Size" is appended.
			if (history.size() == 0 || !wasQuery)
				query = query.substring(0, query.length() - 6);
			else
				query = query.substring(0, query.length() - 4);
			
			query += String.format (" order by %s", box.sqlField());		
			Logger.LogMessage("WizardManager", "loadListValuesForBox: Query: " + query);
	
			array = app.listQuery(query, null);
			int size = array.size();
				
			for (Object anObject:array) {
				@SuppressWarnings("unchecked")
				HashMap <String, Object> sqlD = (HashMap <String, Object>) anObject;
				HashMap <String, Object> sqlListValuesData = new HashMap <String, Object> ();
				// Each distinct row yields a list value holding only a Value key, taken from the
				// sqlField column.
				sqlListValuesData.put("Value", sqlD.get(box.sqlField()));
				BLListValue listValue = new BLListValue (sqlListValuesData);
				box.addListValue (listValue);
			}
			Logger.LogMessage("WizardManager", String.format("loadListValuesForBox: Query: %d", size));
		}
		
		// Second pass: this box's ListValues rows, in ListOrder then Value order.
		query = String.format("select * from ListValues where BoxId = %d order by ListOrder, Value", box.boxId());
		Logger.LogMessage("WizardManager", String.format("loadListValuesForBox: Query: %s", query));		
		array = app.listQuery(query, null);
		int size = array.size();
		for (Object anObject: array) {
			
			@SuppressWarnings("unchecked")
			HashMap <String, Object> sqlD = (HashMap <String, Object>) anObject;
			
			String aValue = (String) sqlD.get ("Value");
			
			// The "<null>" marker is looked up as an empty string.
			if (aValue.equals("<null>")) {
				aValue = "";
			}
			
			String anURL = (String) sqlD.get ("URL");
			if (anURL == null) {
				anURL = "";
			}
			
			BLListValue listValue = null;
			
			// Only rows without a URL are matched to an existing value; a match receives the row's
			// full data through setData.
			if (anURL.equals("")) {
				listValue = box.listValueForValue (aValue);
			}
			
			if (listValue != null) {
				listValue.setData(sqlD);
			}
			else {
				// Unmatched rows become new values only for boxes without an sqlField, so for
				// query-filled boxes ListValues rows can only enrich values that products still
				// offer, and rows with a URL are not added. For a plain box, a row without a URL
				// whose Value listValueForValue finds among values already added updates that
				// value instead of adding another.
				if (Common.isEmpty(box.sqlField()))
					box.addListValue(new BLListValue (sqlD));
			}
		}
		Logger.LogMessage("WizardManager", String.format("loadListValuesForBox: Loaded %d list values with captions.", size));
	}
	
	/**
	 * Stored on the newest entry, so later steps inherit it through the copy made in
	 * stepControllerForBox; dropped when history is empty.
	 */
	public void addUserVariable (UserVariable userVariable) {
		Logger.LogMessage("WizardManager", String.format ("addUserVariable: Adding UserVariable with name:%s value:%s", userVariable.name, userVariable.value));
		HistoryElement lastHistory = this.lastHistory();
		if (lastHistory != null) {
			lastHistory. addUserVariable (userVariable);
		}		
	}
	
	/**
	 * A step whose box has no children is the last one; currentBox must be set.
	 */
	public boolean isLastStep() {
		return !boxHasChildren ( this.currentBox );
	}
	
	/**
	 * Pops entries until only the starting step's remains and sets currentBox to its box; unlike
	 * stepBack it calls no removeUserVariables.
	 */
	public void stepToStart() {
		if (this.history.size() > 1) {
			while (this.history.size() > 1) {
				this.removeLastHistory();
				HistoryElement he = this.lastHistory();
				this.currentBox = he.box;
			}
		}	
	}
	
	/**
	 * History is searched oldest first, so a value stored on an earlier entry wins over one of the
	 * same name on a later entry. Returns an empty string when no entry has the name.
	 */
	public String userVariableValueWithName (String name) {
		for (HistoryElement he:history) {
			for (UserVariable uv:he.userVariables) {
				if (uv.name.equals(name)) return uv.value;
			}
		}
		return "";
	}
}
