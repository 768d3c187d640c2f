package com.velriza;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers for reaching the backend replacement (stubs/backend) and waiting on AsyncTasks. */
public class Backend {
	/** Runs the main looper until the condition holds (AsyncTasks run on real threads). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The backend's own class (loaded outside Robolectric's sandbox, where the running backend
	 * lives), for the rare test that must set its state, e.g. a paid user.
	 */
	public static Class<?> serverClass(String simpleName) throws ClassNotFoundException {
		return ClassLoader.getSystemClassLoader().loadClass("com.velriza.stubs.backend." + simpleName);
	}
}
