/*
 * Stand-in for the host agent's API, which is not served anywhere: only what this plug-in uses.
 */
package com.valbevan.fusionreactor.plugin.toolkit.osgi.log;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * Hands plug-ins a log. This one writes each entry, prefixed by the log's name, to System.err;
 * the bundle context may be null.
 */
public final class LogTools {

    private LogTools() {
    }

    public static LogService getLog(BundleContext context, final String name) {
        return new LogService() {
            @Override
            public void log(int level, String message) {
                log(null, level, message, null);
            }

            @Override
            public void log(int level, String message, Throwable exception) {
                log(null, level, message, exception);
            }

            @Override
            public void log(ServiceReference sr, int level, String message) {
                log(sr, level, message, null);
            }

            @Override
            public void log(ServiceReference sr, int level, String message, Throwable exception) {
                System.err.println("[" + name + "] " + level + ": " + message);
                if (exception != null) {
                    exception.printStackTrace();
                }
            }
        };
    }
}
