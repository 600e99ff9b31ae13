package com.telviro.log4j;

import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.Loader;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.RepositorySelector;
import org.apache.log4j.spi.RootLogger;

/**
 * A log4j repository selector that gives each context class loader (each web application) a logger
 * hierarchy of its own, configured from the log4j.properties that loader sees. The system class loader,
 * and threads without a context class loader, get the default hierarchy.
 */
public class Log4jContextClassLoaderSelector implements RepositorySelector {

	private static final String CONFIGURATION = "log4j.properties";

	private final Hierarchy defaultHierarchy = new Hierarchy(new RootLogger(Level.DEBUG));

	/**
	 * Weak keys let an entry go once its class loader is no longer strongly reachable elsewhere.
	 */
	private final Map<ClassLoader, Hierarchy> hierarchies = new WeakHashMap<ClassLoader, Hierarchy>();

	/**
	 * Configures the default hierarchy's root logger from the log4j.properties on the class path.
	 */
	public void initialzeRootLogger() {

		configure(this.defaultHierarchy, Loader.getResource(CONFIGURATION));
	}

	/**
	 * Synchronized because the map is not thread-safe, and so two threads of one loader never
	 * build and configure two hierarchies.
	 */
	public synchronized LoggerRepository getLoggerRepository() {

		ClassLoader loader = Thread.currentThread().getContextClassLoader();

		if (loader == null || loader == ClassLoader.getSystemClassLoader())
			return this.defaultHierarchy;

		Hierarchy hierarchy = this.hierarchies.get(loader);
		if (hierarchy == null) {
			hierarchy = new Hierarchy(new RootLogger(Level.DEBUG));
			configure(hierarchy, loader.getResource(CONFIGURATION));
			this.hierarchies.put(loader, hierarchy);
		}
		return hierarchy;
	}

	private static void configure(Hierarchy hierarchy, URL configuration) {

		// Without a log4j.properties the hierarchy keeps a DEBUG root logger with no appenders.
		if (configuration != null)
			new PropertyConfigurator().doConfigure(configuration, hierarchy);
	}
}
