/*
 * Gives the Robolectric tests three helpers. freshApp resets static singleton fields by reflection
 * and empties the one in-process Backend. post and register drive that backend over HTTPS the way
 * the app does. waitFor runs the main looper until a condition holds, so a test can observe the
 * app's server callbacks.
 */
package com.app.viscards;

import android.os.Looper;

import com.app.viscards.backend.Backend;
import com.app.viscards.database.AppDb;
import com.app.viscards.database.DbHandler;
import com.app.viscards.util.ReferenceWrapper;
import com.app.viscards.util.ReferralSingleton;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import javax.net.ssl.HttpsURLConnection;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: a fresh app state and backend, and a wait for the app's server calls. */
public class TestSupport {

	/** Forgets the process-wide singletons that hold the previous test's context, and empties the backend. */
	public static Backend freshApp() throws Exception {
		clear(ReferenceWrapper.class, "wrapper");
		clear(AppDb.class, "instance");
		clear(DbHandler.class, "handler");
		clear(ReferralSingleton.class, "singleton");
		// Backend.start returns the same server for every later call, so the reset is what drops
		// the previous test's users, OTPs and uploads.
		Backend backend = Backend.start();
		backend.reset();
		return backend;
	}

	/**
	 * getDeclaredField looks only at the class itself and by exact name, so renaming one of these
	 * fields makes freshApp throw NoSuchFieldException. Passing null as the instance works because
	 * the fields are static.
	 */
	private static void clear(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Posts a form (name, value, ...) to the backend's API and returns its answer. */
	public static String post(String path, String... kv) throws Exception {
		// Builds "name=value&" from consecutive argument pairs. Only the values are URL-encoded.
		// An odd count throws ArrayIndexOutOfBoundsException. The trailing & adds no pair on the
		// server, because String.split drops trailing empty strings.
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2)
			b.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8")).append('&');
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://server.example/viscards/v1/" + path).openConnection();
		c.setDoOutput(true);
		// Writing a body with doOutput set makes HttpURLConnection send a POST.
		c.getOutputStream().write(b.toString().getBytes("UTF-8"));
		// The "\A" delimiter makes next() return the whole stream; an empty answer throws
		// NoSuchElementException.
		return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	/** Signs a user up through the backend's own calls (kv begins "phone", number); returns the user id. */
	public static String register(String... kv) throws Exception {
		post("signup1.php", kv);
		// The backend keys OTPs by the phone string exactly as posted, so kv[1] has to be the same
		// value that signup1 stored.
		post("verifyOTP.php", "phone", kv[1], "otp", Backend.start().lastOtp(kv[1]));
		// If verification failed, signup.php answers an error without user_id, so getString throws
		// JSONException rather than returning null.
		return new JSONObject(post("signup.php", kv)).getString("user_id");
	}

	/** Runs the main looper until the condition holds (server answers arrive on other threads), for 15 s at most. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked before any idling, so one that already holds returns at once.
		// After 15000 ms the assert fails the test.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			Thread.sleep(20);
			// idle() runs the tasks posted to the main looper so far, including callbacks that
			// worker threads have posted there. The 20 ms sleep gives those threads time to post.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
