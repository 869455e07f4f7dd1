/*
 * Builds Robolectric's class-loader settings for each test method from the default ones, changing
 * only which package the sandbox loader leaves to its parent.
 */
package com.brivafen.zhihu;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs the app under Robolectric, with the server replacement (package stub.server) left to the
 * plain JVM class loader, so that every sandbox talks to the one running server.
 */
public class AppRunner extends RobolectricTestRunner {
	public AppRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// With doNotAcquirePackage, the sandbox delegates these classes to its parent loader
		// rather than instrumenting its own copy.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("stub.server").build();
	}
}
