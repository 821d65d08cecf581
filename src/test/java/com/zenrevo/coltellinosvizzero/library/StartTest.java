/*
 * Follows the app from launch. The package's launch intent starts SplashScreen, which after 4000
 * ms of main-looper time starts NavController and finishes. NavController then shows the English
 * starting step. ABBSplash is checked separately: it swallows touches and starts NavController
 * from its own thread after at least 2.5 seconds of wall-clock time. Pressing back on
 * NavController kills the process.
 */
package com.zenrevo.coltellinosvizzero.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/**
 * Starts the app from its manifest's launcher activity and shows the wizard's first step.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensWizardOnStartingStep() {
		// The intent comes from the manifest, so this also checks which activity is the launcher.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		SplashScreen splash = (SplashScreen) Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
		assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());

		// After 3900 ms nothing has started; after 100 ms more, 4000 ms in all, NavController has
		// started.
		shadowOf(Looper.getMainLooper()).idleFor(3900, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(NavController.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// Built from the splash's intent, as the system would start it.
		NavController nav = Robolectric.buildActivity(NavController.class, next).setup().get();
		String caption = ((TextView) nav.findViewById(R.id.tvInfo)).getText().toString();
		WebView step = nav.currentStepController();
		String page = shadowOf(step).getLastLoadDataWithBaseURL().data;
		// Printed for reading in the test log; nothing asserts on the printout.
		System.out.println("First step: " + caption + "\n" + page);
		assertEquals("Use", caption);
		assertTrue(page.contains("<h2>Use</h2>"));
		// The step page is loaded as data with the English asset folder as its base URL.
		assertEquals("file:///android_asset/en/", shadowOf(step).getLastLoadDataWithBaseURL().baseUrl);
	}

	@Test
	public void abbSplashSwallowsTouchesAndOpensWizardAfterTwoAndAHalfSeconds() throws Exception {
		// A failure on the splash thread would not fail the test by itself, so a default handler
		// collects errors and the list must stay empty. The previous handler is restored in
		// finally.
		List<Throwable> uncaught = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		try {
			long start = System.currentTimeMillis();
			ABBSplash splash = Robolectric.buildActivity(ABBSplash.class).setup().get();
			// The touch is consumed and starts nothing.
			assertTrue(splash.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
			assertNull(shadowOf(splash).getNextStartedActivity());
			// The thread field is private, so it is reached by reflection in order to join it. The
			// 10 s limit stops a stuck thread from hanging the test.
			Field thread = ABBSplash.class.getDeclaredField("mSplashThread");
			thread.setAccessible(true);
			((Thread) thread.get(splash)).join(10000);
			// The delay is measured in wall-clock time from before the activity was built.
			assertTrue(System.currentTimeMillis() - start >= 2500);
			assertEquals(NavController.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
			assertEquals(new ArrayList<Throwable>(), uncaught);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	@Test
	public void hardwareBackOnWizardEndsTheProcess() {
		NavController nav = Robolectric.buildActivity(NavController.class).setup().get();
		// The back key is reported as handled, and Robolectric records that this pid was killed.
		assertTrue(nav.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
