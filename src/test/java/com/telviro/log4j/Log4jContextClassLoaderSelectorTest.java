/*
 * Checks that Log4jContextClassLoaderSelector returns a separate LoggerRepository for each thread
 * context class loader. Repeated calls with the same loader must return the same repository, and
 * both the system loader and null must give the default one. The repository helper changes the
 * current thread's context loader before each lookup, so the original loader is put back in
 * finally.
 */
package com.telviro.log4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.net.URL;
import java.net.URLClassLoader;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggerRepository;
import org.junit.Test;

public class Log4jContextClassLoaderSelectorTest {

	@Test
	public void eachContextClassLoaderGetsAHierarchyOfItsOwn() {

		Log4jContextClassLoaderSelector selector = new Log4jContextClassLoaderSelector();
		selector.initialzeRootLogger();
		ClassLoader system = ClassLoader.getSystemClassLoader();
		// Two empty URLClassLoaders with the same parent are different keys but see the same
		// resources, so each reads the same log4j.properties.
		ClassLoader first = new URLClassLoader(new URL[0], system);
		ClassLoader second = new URLClassLoader(new URL[0], system);
		ClassLoader original = Thread.currentThread().getContextClassLoader();
		try {
			LoggerRepository firstRepository = this.repository(selector, first);
			LoggerRepository secondRepository = this.repository(selector, second);
			LoggerRepository defaultRepository = this.repository(selector, system);

			assertNotSame(firstRepository, secondRepository);
			assertNotSame(firstRepository, defaultRepository);
			assertSame(firstRepository, this.repository(selector, first));
			// A null context loader falls back to the repository returned for the system loader.
			assertSame(defaultRepository, this.repository(selector, null));
			// Each is configured from the log4j.properties its loader sees.
			assertEquals(Level.INFO, firstRepository.getRootLogger().getLevel());
			assertEquals(Level.INFO, defaultRepository.getRootLogger().getLevel());
		}
		finally {
			Thread.currentThread().setContextClassLoader(original);
		}
	}

	private LoggerRepository repository(Log4jContextClassLoaderSelector selector, ClassLoader loader) {

		// Changes the loader of the current thread only. The selector reads it on each
		// getLoggerRepository call.
		Thread.currentThread().setContextClassLoader(loader);
		return selector.getLoggerRepository();
	}
}
