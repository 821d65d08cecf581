/*
 * Opens Browser on a local asset page and checks how its WebViewClient handles each URL. Web links
 * load in the same WebView. tel links start a dial intent, and mailto links start a chooser
 * wrapping a mail intent. With an empty title extra, tvInfo shows the loaded URL. The back and
 * next buttons move through the WebView history, and back with nothing left behind finishes the
 * activity.
 */
package com.zenrevo.coltellinosvizzero.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
	/**
	 * A page from the English assets, used as the start URL.
	 */
	private static final String ABOUT = "file:///android_asset/en/home.html";

	/** The host's part: a loaded page enters the history and finishes loading. */
	private void loaded(WebView web, String url) {
		// Both steps are needed. The history entry gives goBack and goForward somewhere to go, and
		// after onPageFinished tvInfo shows the URL.
		shadowOf(web).pushEntryToHistory(url);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
	}

	@Test
	public void browserNavigatesDialsMailsAndShowsThePageTitle() {
		// The title extra is empty, so tvInfo is left to show the page's URL.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), Browser.class)
				.putExtra("title", "").putExtra("url", ABOUT);
		Browser browser = Robolectric.buildActivity(Browser.class, open).setup().get();
		WebView web = browser.findViewById(R.id.webView);
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertEquals(ABOUT, shadowOf(web).getLastLoadedUrl());
		loaded(web, ABOUT);
		assertEquals(ABOUT, ((TextView) browser.findViewById(R.id.tvInfo)).getText().toString());

		// True means Browser took the URL itself; here it loads the URL into the same WebView.
		assertTrue(client.shouldOverrideUrlLoading(web, "https://www.example.com/"));
		assertEquals("https://www.example.com/", shadowOf(web).getLastLoadedUrl());
		loaded(web, "https://www.example.com/");
		assertEquals("https://www.example.com/", ((TextView) browser.findViewById(R.id.tvInfo)).getText().toString());
		// Back and next walk the history that loaded() built.
		browser.findViewById(R.id.ibBack).performClick();
		assertEquals(ABOUT, web.getUrl());
		browser.findViewById(R.id.ibNext).performClick();
		assertEquals("https://www.example.com/", web.getUrl());

		// tel and mailto links are not loaded. One starts ACTION_DIAL with the number as data; the
		// other starts a chooser whose mail intent carries the address in EXTRA_EMAIL.
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:+10000000000"));
		Intent dial = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:+10000000000"), dial.getData());
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:info@example.com"));
		Intent chooser = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "info@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// The first back returns to the about page. The second has no history behind it, so it
		// finishes the activity.
		browser.findViewById(R.id.ibBack).performClick();
		assertFalse(browser.isFinishing());
		browser.findViewById(R.id.ibBack).performClick();
		assertTrue(browser.isFinishing());
	}
}
