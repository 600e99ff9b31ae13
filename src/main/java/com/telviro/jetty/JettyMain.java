package com.telviro.jetty;

import com.telviro.log4j.Log4jContextClassLoaderSelector;

import org.apache.log4j.LogManager;
import org.apache.log4j.helpers.LogLog;
import org.mortbay.xml.XmlConfiguration;

/**
 * Controls Jetty startup.
 */
public class JettyMain {

    /**
     * Launch Jetty.
     *
     * @param args initialization args.
     */
    public static void main( final String[] args ) {
        // Runs before Jetty reads its XML configuration, so loggers created during startup already
        // go through the selector.
        setSelector();
        XmlConfiguration.main(args);
    }

    /**
     * Installs the context class loader based log4j repository selector,
     * keeping an already installed selector if there is one.
     */
    private static void setSelector() {
        try {
            // The guard is never stored, so once installed no later caller can replace this
            // selector.
            final Object guard = new Object();
            final Log4jContextClassLoaderSelector selector = new Log4jContextClassLoaderSelector();
            LogManager.setRepositorySelector(selector, guard);
            selector.initialzeRootLogger();
        } catch (IllegalArgumentException iae) {
            LogLog.warn( "Preferred repository selector not installed because one has already exists."+
                  "  No problem, using existing selector...");
        }
    }
}
