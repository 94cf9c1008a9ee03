// Host part, not app code: Robolectric stands in for the device the app runs on.
package com.prirenex.prirenex.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Host part, not app code: the Robolectric runner that hosts the app. It loads every
 * org.apache.http class from the httpclient/httpcore jars instead of from android-all, whose
 * legacy org.apache.http.conn.ssl.SSLSocketFactory breaks https in httpclient 4.1+. The
 * replacement servers (package replacement) stay out of the sandbox too, so that every test class
 * of the JVM talks to one instance of them.
 */
public class AppRunner extends RobolectricTestRunner {
	public AppRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	/**
	 * The device's parts that Robolectric leaves out: its video recorder, its media retriever's scaled frames and its media store's pictures.
	 * A test's own @Config shadows come last and stand in for them (a part of the device that fails, say).
	 */
	@Override
	protected Class<?>[] getExtraShadows(FrameworkMethod method) {
		List<Class<?>> shadows = new ArrayList<>(Arrays.asList(DeviceMediaRecorder.class, DeviceMediaRetriever.class, DeviceMediaStore.class));
		Collections.addAll(shadows, super.getExtraShadows(method));
		return shadows.toArray(new Class<?>[0]);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquirePackage("replacement.")
				// equals() ignores not-acquired packages; a class entry keeps this sandbox apart
				.doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
				.build();
	}
}
