/*
 * Checks the box rules on their own, without the wizard's data: when a box links to a user choice,
 * how a box's calculation steps turn an input into a result, how list values are ordered, and when
 * NavController skips a step. Small helpers build boxes, links, list values and choices from
 * key/value rows, so each test sets only the columns it needs.
 */
package com.zenrevo.coltellinosvizzero.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of boxes that the wizard's steps rest on: links, calculations, list order, skipping.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxRulesTest {

	/**
	 * Reads alternating key, value arguments into the row map that the BL constructors read. An
	 * odd count reads past the end of the array and throws.
	 */
	private static HashMap<String, Object> row(String... keysAndValues) {
		HashMap<String, Object> row = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			row.put(keysAndValues[i], keysAndValues[i + 1]);
		return row;
	}

	/**
	 * Every test box has BoxId 5, so the links that linkedBox adds name it. Only the type and the
	 * Visible flag vary.
	 */
	private static BLBox box(String type, String visible) {
		return new BLBox(row("BoxId", "5", "BoxType", type, "Visible", visible));
	}

	/**
	 * Makes a type 1 box with one link on the given field. As the first test shows, a link whose
	 * field, operation and value are all empty lets any choice through.
	 */
	private static BLBox linkedBox(String field, String operation, String value) {
		BLBox box = box("1", "0");
		box.addLink(new BLLink(row("BoxId", "5", "Field", field, "Operation", operation, "Value", value)));
		return box;
	}

	/**
	 * The fields are set directly, and selectedValues keeps the given array in its order.
	 */
	private static UserChoice choice(String field, String... values) {
		UserChoice uc = new UserChoice();
		uc.sqlField = field;
		uc.selectedValues = values;
		return uc;
	}

	/**
	 * Asks whether a Size link with this operation and value accepts a Size choice of the chosen
	 * values.
	 */
	private static boolean links(String operation, String value, String... chosen) {
		return linkedBox("Size", operation, value).isLinkableWithUserChoice(choice("Size", chosen));
	}

	/**
	 * HideValue "1" marks a value that canSkipStep treats as hidden, and "0" marks one that
	 * counts.
	 */
	private static BLListValue value(String value, String hide) {
		return new BLListValue(row("Value", value, "HideValue", hide));
	}

	@Test
	public void linksWithoutConditionsOrWithOtherFieldsFollowTheirOwnRules() {
		// A box with no links accepts any non-null choice but refuses a null one.
		assertTrue(box("1", "0").isLinkableWithUserChoice(choice("Size", "3")));
		assertFalse(box("1", "0").isLinkableWithUserChoice(null));
		assertTrue(linkedBox("", "", "").isLinkableWithUserChoice(choice("Size", "3")));
		// A link on another field does not match. Once a second link on the chosen field matches,
		// the box links, so one matching link is enough.
		assertFalse(linkedBox("Color", "Equal", "3").isLinkableWithUserChoice(choice("Size", "3")));
		BLBox twoLinks = linkedBox("Color", "Equal", "Red");
		twoLinks.addLink(new BLLink(row("BoxId", "5", "Field", "Size", "Operation", "Equal", "Value", "3")));
		assertTrue(twoLinks.isLinkableWithUserChoice(choice("Size", "3")));
	}

	@Test
	public void linkOperationsMatchWhenAnySelectedValueSatisfiesThem() {
		// Each selected value is tried against the link's value, and one match is enough. NotEqual
		// a passes for a, b through b but fails for a alone.
		assertTrue(links("Equal", "b", "a", "b"));
		assertFalse(links("Equal", "c", "a", "b"));
		assertTrue(links("NotEqual", "a", "a", "b"));
		assertFalse(links("NotEqual", "a", "a"));
		// The comparisons are numeric: 9.5 < 10 holds, 10 < 10 does not, and 10.5 <= 10 fails.
		assertTrue(links("<", "10", "12", "9.5"));
		assertFalse(links("<", "10", "10", "12"));
		assertTrue(links("<=", "10", "12", "10"));
		assertFalse(links("<=", "10", "10.5"));
		assertTrue(links(">", "10", "2", "10.5"));
		assertFalse(links(">", "10", "10", "2"));
		assertTrue(links(">=", "10", "2", "10"));
		assertFalse(links(">=", "10", "9.9"));
	}

	@Test
	public void calcResultAppliesTheStepsInOrder() {
		// Traced: 10 + 2 = 12, times 3 = 36, minus 6 = 30, divided by 4 = 7.5, returned with six
		// decimals as 7.500000. The same steps in another order give another number.
		BLBox box = box("7", "0");
		box.addCalc(new BLCalc(row("Operation", "+", "Value", "2")));
		box.addCalc(new BLCalc(row("Operation", "*", "Value", "3")));
		box.addCalc(new BLCalc(row("Operation", "-", "Value", "6")));
		box.addCalc(new BLCalc(row("Operation", "/", "Value", "4")));
		assertEquals("7.500000", box.calcResult("10"));
	}

	@Test
	public void listValuesOrderAsNumbersWhenBothAreNumbersElseAsText() {
		BLListValueComparator comparator = new BLListValueComparator();
		// 9 sorts before 10 because the values compare as numbers; as text it would sort after.
		// 2.50 and 2.5 compare equal.
		assertTrue(comparator.compare(value("9", ""), value("10", "")) < 0);
		assertEquals(0, comparator.compare(value("2.50", ""), value("2.5", "")));
		// Text compares without regard to case, so apple comes before Banana and Red equals red.
		assertTrue(comparator.compare(value("apple", ""), value("Banana", "")) < 0);
		assertEquals(0, comparator.compare(value("Red", ""), value("red", "")));
		// If only one side is a number, both compare as text, so 10 comes before 9a. An empty
		// value sorts before 9.
		assertTrue(comparator.compare(value("10", ""), value("9a", "")) < 0);
		assertTrue(comparator.compare(value("", ""), value("9", "")) < 0);
	}

	@Test
	public void stepsAreSkippedByEachOfTheThreeRules() {
		// canSkipStep needs only a created NavController, not one that has been set up.
		NavController nav = Robolectric.buildActivity(NavController.class).get();
		// First rule: a type 6 box with Visible 1 is skipped.
		BLBox hidden = box("6", "1");
		assertTrue(nav.canSkipStep(hidden));

		// Second rule: with Visible 2, a list box is skipped while it has exactly one shown value,
		// and kept once it has two.
		BLBox single = box("1", "2");
		single.addListValue(value("Red", "0"));
		assertTrue(nav.canSkipStep(single));
		single.addListValue(value("Blue", "0"));
		assertFalse(nav.canSkipStep(single));

		// Third rule: a list whose values are all hidden is skipped. A type 6 box with Visible 0
		// matches no rule and is kept.
		BLBox allHidden = box("4", "0");
		allHidden.addListValue(value("a", "1"));
		allHidden.addListValue(value("b", "1"));
		assertTrue(nav.canSkipStep(allHidden));
		assertFalse(nav.canSkipStep(box("6", "0")));
	}
}
