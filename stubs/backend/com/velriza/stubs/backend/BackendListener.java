/*
 * Part of the backend replacement (stubs/): a JUnit listener that surefire loads outside
 * Robolectric's sandbox, so that one backend runs for the whole test JVM.
 */
package com.velriza.stubs.backend;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class BackendListener extends RunListener {
	@Override
	public void testRunStarted(Description description) throws Exception {
		Backend.start();
	}
}
