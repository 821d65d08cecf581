/*
 * Exercises WizardManager and StepController directly on the English wizard's data. The history is
 * built by hand instead of through pages. The helpers append HistoryElements holding a box and, if
 * a field is given, a UserChoice. productValues and loadListValuesForBox turn these into product
 * queries, so each test's history decides what the queries return. Further tests cover choosing
 * the next box, stepping back together with the user variables each step holds, parsing page
 * commands, and filling pages with fields, variables and SHOWIF/HIDEIF blocks.
 */
package com.zenrevo.coltellinosvizzero.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of the wizard manager and of the step pages, on the English wizard.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardRulesTest {
	/**
	 * Taken from AppDelegate before each test; the helpers change its history and currentBox in
	 * place.
	 */
	private WizardManager wizard;

	@Before
	public void loadWizard() {
		wizard = AppDelegate.getAppDelegate().getWizardManager();
	}

	/**
	 * A linear search by id; returns null when no box has that id.
	 */
	private BLBox box(int id) {
		for (BLBox box : wizard.boxes)
			if (box.boxId() == id)
				return box;
		return null;
	}

	/**
	 * Appends the step to the wizard's history. With a null field the step records no choice, and
	 * unbound and values are ignored.
	 */
	private HistoryElement step(int boxId, String field, boolean unbound, String... values) {
		HistoryElement he = new HistoryElement();
		he.box = box(boxId);
		if (field != null) {
			he.userChoice = new UserChoice();
			he.userChoice.sqlField = field;
			he.userChoice.unbound = unbound;
			he.userChoice.selectedValues = values;
		}
		wizard.history.add(he);
		return he;
	}

	private static UserVariable variable(String name, String value) {
		UserVariable uv = new UserVariable();
		uv.name = name;
		uv.value = value;
		return uv;
	}

	/**
	 * The first product row's Model, or null when no product matches.
	 */
	private String productModel() {
		ArrayList<Object> rows = wizard.productValues();
		return rows.isEmpty() ? null : (String) ((HashMap<?, ?>) rows.get(0)).get("Model");
	}

	/**
	 * Loads the box's values, then strips comboValues' option markup down to the values separated
	 * by spaces. The pattern expects each option line to end in a newline followed by a carriage
	 * return.
	 */
	private String listOf(BLBox box) {
		wizard.loadListValuesForBox(box);
		return box.comboValues().replaceAll("<option value=\"([^\"]*)\"[^\n]*\n\r", "$1 ").trim();
	}

	@Test
	public void productQueriesJoinChoicesAndValues() {
		// With an empty history no choice filters the products, and the first row is Alpha.
		assertEquals("Alpha", productModel());
		step(1, "Category", false, "Outdoor");
		// Outdoor together with Delta or Alpha leaves only Delta. Choices on different fields
		// combine, while the values of one choice are alternatives.
		step(3, "Model", false, "Delta", "Alpha");
		assertEquals("Delta", productModel());
		wizard.history.clear();
		step(1, "Category", false, "Pocket");
		// Neither a <null> value nor the quote in O'Neil breaks the query, and the result is still
		// Alpha.
		step(2, "Note", false, "<null>");
		step(4, "Model", false, "O'Neil", "Alpha");
		step(5, "extras", true, "Clip");
		assertEquals("Alpha", productModel());
		// listQuery binds each ? to the given argument in turn.
		assertEquals(1, AppDelegate.getAppDelegate().listQuery("select * from Products where Model = ?", new String[] { "Beta" }).size());
	}

	@Test
	public void productListsOfABoxFollowEarlierChoices() {
		// Without choices box 2 lists all four models, ordered. After Pocket only two remain.
		assertEquals("Alpha Beta Delta Gamma", listOf(box(2)));
		step(1, "Category", false, "Pocket");
		assertEquals("Alpha Beta", listOf(box(2)));
		step(2, "Model", false, "Alpha", "Delta");
		step(5, "extras", true, "Clip");
		// After these choices box 4 lists Red. A Note choice holding <null> and a quoted value
		// leaves it Red.
		assertEquals("Red", listOf(box(4)));
		step(4, "Note", false, "<null>", "Wat'er");
		assertEquals("Red", listOf(box(4)));
	}

	@Test
	public void theLinkedChildOfTheCurrentBoxIsChosen() {
		// boxWithUserChoice looks among the current box's children for one whose links accept the
		// choice. Outdoor leads to box 3 and Pocket to box 2, while a choice on Model matches none
		// and gives null.
		wizard.currentBox = box(1);
		UserChoice uc = new UserChoice();
		uc.sqlField = "Category";
		uc.selectedValues = new String[] { "Outdoor" };
		assertEquals(3, wizard.boxWithUserChoice(uc).boxId());
		uc.selectedValues = new String[] { "Pocket" };
		assertEquals(2, wizard.boxWithUserChoice(uc).boxId());
		uc.sqlField = "Model";
		assertNull(wizard.boxWithUserChoice(uc));
	}

	@Test
	public void stepBackAndStepToStartRewindHistoryAndVariables() {
		// Variables belong to the history element that set them. a is set to 1 at the first step
		// and to 2 at the second, yet the lookup answers 1, the earliest. An unknown name gives an
		// empty string.
		step(1, "Category", false, "Pocket").addUserVariable(variable("a", "1"));
		HistoryElement second = step(2, "Model", false, "Alpha");
		second.addUserVariable(variable("a", "2"));
		second.addUserVariable(variable("b", "2"));
		step(4, null, false).addUserVariable(variable("c", "3"));
		assertEquals("1", wizard.userVariableValueWithName("a"));
		assertEquals("", wizard.userVariableValueWithName("d"));

		// stepBack removes the last step and makes the box of the step it returns to current. That
		// step's variables are cleared too: b, set at the second step, reads empty, while a from
		// the first step stays 1.
		wizard.stepBack();
		assertEquals(2, wizard.history.size());
		assertEquals(box(2), wizard.currentBox);
		assertEquals("", wizard.userVariableValueWithName("b"));
		assertEquals("", wizard.userVariableValueWithName("c"));
		assertEquals("1", wizard.userVariableValueWithName("a"));

		step(4, null, false);
		// stepToStart keeps only the first element and its variables. stepBack at that point
		// leaves the single element in place.
		wizard.stepToStart();
		assertEquals(1, wizard.history.size());
		assertTrue(wizard.isStartingStep());
		assertEquals("1", wizard.userVariableValueWithName("a"));
		wizard.stepBack();
		assertEquals(1, wizard.history.size());
	}

	@Test
	public void queriesFromPagesBecomeCommandsAndValueLists() {
		// Built on the application context, outside any activity, only to call its parsing and
		// filling methods.
		StepController page = new StepController(RuntimeEnvironment.getApplication());
		// Pairs split on &. A value containing %7C becomes a String[] of its parts, with %20
		// decoded and + kept as a plus. A key without = maps to an empty string, and null input
		// gives an empty map.
		HashMap<String, Object> d = page.dictionaryFromQuery("cmd=next&param=1+2%7Cb%20c&flag");
		assertEquals("next", d.get("cmd"));
		assertArrayEquals(new String[] { "1+2", "b c" }, (String[]) d.get("param"));
		assertEquals("", d.get("flag"));
		assertTrue(page.dictionaryFromQuery(null).isEmpty());
	}

	@Test
	public void pagesShowFieldsAndVariablesByTheirConditions() {
		StepController page = new StepController(RuntimeEnvironment.getApplication());
		step(1, "Category", false, "Pocket");
		step(2, "Model", false, "Beta").addUserVariable(variable("v", "1"));
		// placeFields fills $$field$$ and blanks unknown fields; placeVariables does the same for
		// $name$. Field values come from the product that the history selects, so the blocks here
		// follow Beta's row. A values list may hold several comma-separated entries, and
		// &lt;null&gt; matches a field or variable with no value, as with the unset w.
		String html = page.placeVariables(page.placeFields("<p>$$Model$$ $$Unknown$$ $v$ $w$</p>"
				+ "<SHOWIF field=\"Note\" values=\"X, Limited edition\"><b>L</b></SHOWIF>"
				+ "<SHOWIF field=\"Color\" values=\"Red\"><i>R</i></SHOWIF>"
				+ "<HIDEIF field=\"Note\" values=\"&lt;null&gt;\"><u>N</u></HIDEIF>"
				+ "<HIDEIF field=\"Color\" values=\"Blue\"><s>B</s></HIDEIF>"
				+ "<SHOWIF variable=\"v\" values=\"1\"><em>V</em></SHOWIF>"
				+ "<HIDEIF variable=\"v\" values=\"1\"><q>Q</q></HIDEIF>"
				+ "<SHOWIF variable=\"w\" values=\"&lt;null&gt;\"><code>W</code></SHOWIF>"));
		assertEquals("<p>Beta  1 </p><b>L</b><u>N</u><em>V</em><code>W</code>", html);
		// Script text containing < and && comes back unchanged while the SHOWIF block is removed.
		assertTrue(page.placeFields("<script>for(n=0; n<len; n++) doCmd('next', a && b);</script><SHOWIF field=\"Color\" values=\"Red\">R</SHOWIF>")
				.contains("for(n=0; n<len; n++) doCmd('next', a && b);"));

		// Switching the chosen model to Alpha changes the product row. Note now has no value, so
		// the HIDEIF block drops and the SHOWIF shows Alpha's Color, Red.
		wizard.history.get(1).userChoice.selectedValues = new String[] { "Alpha" };
		assertEquals("Red", page.placeFields("<HIDEIF field=\"Note\" values=\"&lt;null&gt;\">N</HIDEIF>"
				+ "<SHOWIF field=\"Note\" values=\"&lt;null&gt;\">$$Color$$</SHOWIF>"));
	}
}
