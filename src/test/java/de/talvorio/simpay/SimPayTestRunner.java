package de.talvorio.simpay;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Leaves org.apache.http to the normal class path, so the app's DefaultHttpClient is httpclient
 * 4.5 and not android-all's stray copies, and the stubs/ server to one copy per JVM. Every
 * Robolectric test class runs with it.
 */
public class SimPayTestRunner extends RobolectricTestRunner {
	public SimPayTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").doNotAcquirePackage("simpayserver.").build();
	}
}
