package com.telnono.flashlight;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.light.Light;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import stubs.backend.BackendStub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the backend stand-in, the launcher start, the main looper and the screen's
 * texts. The app's statics outlive a test in the shared sandbox, so each test leaves them as a new
 * process has them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	private static String host;

	@After
	public void newProcess() throws Exception {
		Light.stopForServiceLight(RuntimeEnvironment.getApplication());
		for (String name : new String[] { "instance", "memoryCache" }) {
			java.lang.reflect.Field field = ObjectFactory.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** Starts the backend stand-in once and points the app's backend setting at it. */
	public static synchronized String backend() {
		if (host == null) host = BackendStub.start(new File("stubs/backend"));
		System.setProperty("flashlight.backend", host);
		return host;
	}

	/** Starts the activity that the packed manifest declares as the launcher. */
	public static Activity launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(intent);
	}

	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Follows the activities each one starts while it finishes, running the main looper for ms between, until
	 * the worker threads that they began have ended and what those posted has run.
	 */
	public static Activity follow(Activity activity, long ms) throws Exception {
		Set<Thread> before = workers();
		while (true) {
			idle(ms);
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null || !activity.isFinishing() || next.getComponent() == null) break;
			activity = start(next);
		}
		settle(before);
		return activity;
	}

	/** The app's worker threads ("Thread-…") alive now. */
	public static Set<Thread> workers() {
		Set<Thread> alive = new HashSet<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Thread-")) alive.add(t);
		return alive;
	}

	/** Runs the main looper until the worker threads begun since the snapshot have ended and what they posted has run. */
	public static void settle(Set<Thread> before) throws Exception {
		until(() -> before.containsAll(workers()));
		idle(100);
	}

	/** Runs the main looper for ms of its clock, letting background threads post back meanwhile. */
	public static void idle(long ms) throws InterruptedException {
		for (long t = 0; t <= ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(5);
		}
	}

	/** Runs the main looper until the condition holds, letting background threads work meanwhile (at most 30 s). */
	public static void until(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; !done.call() && System.currentTimeMillis() < end;) {
			idle(50);
			Thread.sleep(20);
		}
		assertTrue("waited in vain", done.call());
	}

	/** The texts the screen shows, one per visible TextView. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		if (view.getVisibility() != View.VISIBLE) return "";
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.append(texts(((ViewGroup) view).getChildAt(i)));
		return out.toString();
	}
}
