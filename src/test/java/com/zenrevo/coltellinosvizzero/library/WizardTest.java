/*
 * Drives the full wizard through NavController and its StepController pages on the English assets.
 * next() gives the step's WebViewClient the URL that a page's doCmd builds, then reports the page
 * finished; this is how a step records its choice and the controller moves on. Steps that need no
 * answer are passed by loading a javascript URL. Tests walk from Pocket to the links box and the
 * result page, checking each box type's markup, the history, user variables, which buttons are
 * enabled, the info and send actions, and how links open in Browser.
 */
package com.zenrevo.coltellinosvizzero.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the wizard as the app joins it: NavController shows StepControllers; where a page's
 * script would navigate, the step's WebViewClient gets the URL that doCmd makes.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {
	/**
	 * Base URL of the English step pages; a command URL is this plus a query.
	 */
	private static final String BASE = "file:///android_asset/en/";
	private NavController nav;

	@Before
	public void startWizard() {
		nav = Robolectric.buildActivity(NavController.class).setup().get();
	}

	/**
	 * The shown step changes after each next or back, so it is looked up anew on every call.
	 */
	private StepController step() {
		return nav.currentStepController();
	}

	private String page() {
		return shadowOf(step()).getLastLoadDataWithBaseURL().data;
	}

	private String title() {
		return ((TextView) nav.findViewById(R.id.tvInfo)).getText().toString();
	}

	/**
	 * Returns whether the client took the URL itself instead of letting the WebView load it.
	 */
	private boolean click(String url) {
		return shadowOf(step()).getWebViewClient().shouldOverrideUrlLoading(step(), url);
	}

	/** What doCmd('next', value) does in the page, then the host's page-finished call. */
	private boolean next(String value) {
		// The value is encoded as the page would encode it, so the | between several values
		// arrives as %7C and is split again.
		boolean handled = click(BASE + "?cmd=next&param=" + Uri.encode(value));
		// Called on whichever step is shown after the command, so a newly loaded page gets its
		// finished callback.
		shadowOf(step()).getWebViewClient().onPageFinished(step(), BASE);
		return handled;
	}

	private WizardManager wizard() {
		return AppDelegate.getAppDelegate().getWizardManager();
	}

	private boolean enabled(int id) {
		return nav.findViewById(id).isEnabled();
	}

	/** Start to the links box 9: Pocket, then {@link #fromModelToLinksBox}. */
	private void toLinksBox() {
		next("Pocket");
		fromModelToLinksBox();
	}

	/** Alpha, (Red passed by itself), two extras, engraving on, (warranty passed), quantity 3. */
	private void fromModelToLinksBox() {
		// After Alpha the page is told to run doNext, and the Red answer then supplies the colour
		// box's single value.
		next("Alpha");
		assertEquals("javascript:doNext();", shadowOf(step()).getLastLoadedUrl());
		next("Red");
		next("Clip|Light");
		// Engraving on leads to a step that is also passed through doNext. 2 answers it, and 3 is
		// the quantity.
		next("true");
		assertEquals("javascript:doNext();", shadowOf(step()).getLastLoadedUrl());
		next("2");
		next("3");
	}

	@Test
	public void everyBoxTypeRendersItsControlAndTheTitleShowsTheCaption() throws Exception {
		// Each box type is recognised by the control its page renders: radio buttons, a select, a
		// hidden single value, a multiple select, an on/off switch, a text field for the
		// calculation, a list of links, and then the result.
		assertTrue(page().contains("type=\"radio\" name=\"radio\" value=\"Pocket\""));
		assertEquals("Use", title());
		next("Pocket");
		assertTrue(page().contains("<select name=\"menu\" id=\"menu\" style=\"width: 280px;\"><option value=\"Alpha\""));
		assertEquals("Pocket model", title());
		next("Alpha");
		assertTrue(page().contains("<label>Red</label><input type=\"hidden\" name=\"hid\" id=\"hid\" value=\"Red\">"));
		next("Red");
		assertTrue(page().contains("multiple><option value=\"Clip\" selected >Clip</option>"));
		next("Clip");
		assertTrue(page().contains("id=\"onoff\" value=\"1\" class=\"{labelOn: 'Yes', labelOff: 'No'}\""));
		// The scripts and style sheet that the on/off page loads are in the app's assets.
		Elements loads = Jsoup.parse(page()).select("script[src], link[href]");
		// The on/off page loads four scripts and style sheets. Opening an asset that is missing
		// throws, which fails the test.
		assertEquals(4, loads.size());
		for (Element load : loads)
			nav.getAssets().open("en/" + load.attr(load.hasAttr("src") ? "src" : "href")).close();
		next("true");
		next("2");
		assertTrue(page().contains("<input type='text' name='calc' id='calc' value=''>"));
		assertEquals("Quantity", title());
		next("3");
		assertTrue(page().contains("<li><a href=\"?cmd=browser&param=home.html\">About us</a></li>"));
		assertTrue(page().contains("function doNext() { doCmd('next',''); }"));
		next("");
		assertTrue(page().contains("<h2>Your product</h2>"));
		assertEquals("Your product", title());

		// doFirstStep returns to the start, so the Outdoor branch is checked on the same
		// controller.
		nav.doFirstStep();
		next("Outdoor");
		assertEquals("Outdoor model", title());
		assertTrue(page().contains("<label for=\"Delta\">Delta</label>"));
		assertTrue(page().contains("<label for=\"Gamma\">Gamma</label>"));
	}

	@Test
	public void nextRecordsChoicesFiltersProductListsAndPassesSkippableSteps() {
		// The next button does not send a choice itself. It loads javascript:doNext() so that the
		// page's script calls doCmd with its own value.
		nav.findViewById(R.id.ibNext).performClick();
		assertEquals("javascript:doNext();", shadowOf(step()).getLastLoadedUrl());
		assertTrue(next("Pocket"));
		UserChoice start = wizard().history.get(0).userChoice;
		assertEquals("Category", start.sqlField);
		assertEquals("Pocket", start.selectedValues[0]);
		assertEquals("Pocket model", wizard().currentBox.caption());
		// The Pocket model box holds two values, and Gamma is filtered out of its page.
		assertEquals(2, wizard().currentBox.numberOfListValues());
		assertFalse(page().contains("Gamma"));

		fromModelToLinksBox();
		assertEquals(9, wizard().currentBox.boxId());
		// The steps' variables: extras holds Clip, engraving is stored as si for true, warranty is
		// 2, and total is the quantity step's calculated value with six decimals.
		assertEquals("Clip", wizard().userVariableValueWithName("extras"));
		assertEquals("si", wizard().userVariableValueWithName("engraving"));
		assertEquals("2", wizard().userVariableValueWithName("warranty"));
		assertEquals("35.000000", wizard().userVariableValueWithName("total"));

		// Back at the quantity step, an empty answer is handled but stays on Quantity. 12 then
		// follows a link to the Bulk order box instead of the links box that 3 reached.
		nav.doPrevStep();
		assertTrue(next(""));
		assertEquals("Quantity", wizard().currentBox.caption());
		next("12");
		assertEquals("Bulk order", wizard().currentBox.caption());
	}

	@Test
	public void emptyProductChoiceStaysAndNoMatchingChildShowsError() {
		next("Pocket");
		// An empty model choice is refused: next returns false and the box stays.
		assertFalse(next(""));
		assertEquals("Pocket model", wizard().currentBox.caption());

		nav.doFirstStep();
		next("Outdoor");
		// No child of the Outdoor model box links to Delta. The client still takes the URL, but
		// shows a toast and stays; every further try adds another toast.
		assertTrue(click(BASE + "?cmd=next&param=Delta"));
		assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("No box found for the next step."));
		assertEquals("Outdoor model", wizard().currentBox.caption());
		assertTrue(click(BASE + "?cmd=next&param=Delta"));
		assertEquals(2, ShadowToast.shownToastCount());
		// Info stays disabled on this step.
		assertFalse(enabled(R.id.ibInfo));
	}

	@Test
	public void backStepsBackDroppingChoicesAndPassingSkippableSteps() {
		// On the starting step back is disabled.
		assertFalse(enabled(R.id.ibBack));
		next("Pocket");
		next("Alpha");
		next("Red");
		next("Clip");
		assertTrue(enabled(R.id.ibBack));
		assertEquals("Clip", wizard().userVariableValueWithName("extras"));

		// Back drops the extras choice together with its variable.
		nav.findViewById(R.id.ibBack).performClick();
		assertEquals("Extras", title());
		assertEquals("", wizard().userVariableValueWithName("extras"));
		// This back passes over the colour step and lands on Pocket model, leaving two history
		// elements.
		nav.findViewById(R.id.ibBack).performClick();
		assertEquals("Pocket model", title());
		assertEquals(2, wizard().history.size());
		assertTrue(enabled(R.id.ibBack));
		nav.findViewById(R.id.ibBack).performClick();
		assertEquals("Use", title());
		assertFalse(enabled(R.id.ibBack));
		// At the start only next, of these three buttons, is enabled.
		assertFalse(enabled(R.id.ibHome));
		assertTrue(enabled(R.id.ibNext));
	}

	@Test
	public void homeReturnsToTheStartingStep() {
		assertFalse(enabled(R.id.ibHome));
		toLinksBox();
		assertTrue(enabled(R.id.ibHome));
		nav.findViewById(R.id.ibHome).performClick();
		assertEquals("Use", title());
		assertTrue(wizard().isStartingStep());
		assertEquals(1, wizard().history.size());
		// Home also drops the later steps' views, leaving the flipper with one child.
		assertEquals(1, ((ViewFlipper) nav.findViewById(R.id.view)).getChildCount());
		assertFalse(enabled(R.id.ibBack));
		assertFalse(enabled(R.id.ibHome));
		assertTrue(enabled(R.id.ibNext));
	}

	@Test
	public void infoIsEnabledWithHelpAndOpensTheFilledInfoPage() {
		// The starting step has help, so info is enabled and starts Browser with the step's info
		// page filled in.
		assertTrue(enabled(R.id.ibInfo));
		nav.findViewById(R.id.ibInfo).performClick();
		Intent info = shadowOf(nav).getNextStartedActivity();
		assertEquals(Browser.class.getName(), info.getComponent().getClassName());

		Browser browser = Robolectric.buildActivity(Browser.class, info).setup().get();
		WebView web = browser.findViewById(R.id.webView);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("<img src=\"icon.png\" alt=\"\">\n<h2>Use</h2>\n<p>How will you use it?</p>\n"
				+ "<img src=\"layout.png\" alt=\"\">\n<p>Pocket models are small and light; outdoor models are sturdy.</p>"));
		// Browser's info button closes it.
		browser.findViewById(R.id.ibInfo).performClick();
		assertTrue(browser.isFinishing());

		next("Pocket");
		assertFalse(enabled(R.id.ibInfo));
	}

	@Test
	public void resultStepShowsProductFieldsConditionsAndVariablesAndSendsMail() {
		View send = nav.findViewById(R.id.ibSend);
		// Send stays invisible until the result step, where next is disabled.
		assertEquals(View.INVISIBLE, send.getVisibility());
		toLinksBox();
		assertEquals(View.INVISIBLE, send.getVisibility());
		next("");
		assertEquals(View.VISIBLE, send.getVisibility());
		assertFalse(enabled(R.id.ibNext));
		String html = page();
		assertTrue(html.contains("<p>Model: Alpha, colour: Red, price: 25</p>"));
		assertFalse(html.contains("Only a few pieces"));
		assertFalse(html.contains("Note:"));
		assertTrue(html.contains("<p>Your name is engraved on it.</p>"));
		assertTrue(html.contains("<p>Extras: Clip</p>"));
		assertTrue(html.contains("<p>Quantity: 35.000000 (price with shipping)</p>"));
		// Every field, variable and condition has been filled, so no SHOWIF, HIDEIF or $
		// placeholder remains.
		assertFalse(html.contains("SHOWIF") || html.contains("HIDEIF") || html.contains("$"));

		// Send starts a chooser wrapping an ACTION_SEND intent whose text lists the result's
		// fields and variables, one per line.
		send.performClick();
		Intent chooser = shadowOf(nav).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Your product\nModel: Alpha\nColour: Red\nPrice: 25\nExtras: Clip\nEngraving: si\nTotal: 35.000000\n",
				mail.getStringExtra(Intent.EXTRA_TEXT));

		// Leaving the result step hides send again.
		nav.findViewById(R.id.ibBack).performClick();
		assertEquals(View.INVISIBLE, send.getVisibility());
	}

	@Test
	public void linksOpenLocalPagesWebLinksAndPdfsInTheBrowser() throws Exception {
		toLinksBox();
		// A browser command opens the named local page, resolved under BASE, in Browser.
		assertTrue(click(BASE + "?cmd=browser&param=home.html"));
		assertEquals(BASE + "home.html", shadowOf(nav).getNextStartedActivity().getStringExtra("url"));
		// openSite opens the same about page with an upper-case title.
		nav.openSite();
		Intent about = shadowOf(nav).getNextStartedActivity();
		assertEquals("ABOUT US", about.getStringExtra("title"));
		assertEquals(BASE + "home.html", about.getStringExtra("url"));
		nav.getAssets().open("en/home.html").close();
		// Web links go to Browser unchanged. PDF links go wrapped in the Google Docs viewer URL.
		assertTrue(click("https://www.example.com/"));
		Intent web = shadowOf(nav).getNextStartedActivity();
		assertEquals(Browser.class.getName(), web.getComponent().getClassName());
		assertEquals("https://www.example.com/", web.getStringExtra("url"));
		assertTrue(click("https://www.example.com/guide.pdf"));
		assertEquals("http://docs.google.com/gview?embedded=true&url=https://www.example.com/guide.pdf",
				shadowOf(nav).getNextStartedActivity().getStringExtra("url"));
	}
}
