package com.app.viscards;

import android.os.Looper;

import com.app.viscards.backend.Backend;
import com.app.viscards.database.AppDb;
import com.app.viscards.database.DbHandler;
import com.app.viscards.util.ReferenceWrapper;
import com.app.viscards.util.ReferralSingleton;

import java.lang.reflect.Field;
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
		Backend backend = Backend.start();
		backend.reset();
		return backend;
	}

	private static void clear(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Runs the main looper until the condition holds (server answers arrive on other threads), for 15 s at most. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
