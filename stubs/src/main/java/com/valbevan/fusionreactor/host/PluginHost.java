/*
 * Stand-in for the host agent, which is not served anywhere and is not rebuilt: it starts an OSGi
 * framework, loads the plug-in bundle into it, and posts the metrics typed on standard input.
 */
package com.valbevan.fusionreactor.host;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.metro.api.metrics.NumericMetric;
import com.valbevan.fusionreactor.capi.metro.IMetroAPI;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Usage: {@code PluginHost <bundle jar>}, then one {@code <seriesId> <value>} a line.
 */
public final class PluginHost {

    /**
     * The host's API and the OSGi service packages, shared by the host and the plug-in.
     */
    private static final String SHARED_PACKAGES = "com.valbevan.fusionreactor.capi.metro;version=1.0.0,"
        + "com.valbevan.fusionreactor.plugin.toolkit.osgi.log;version=1.0.0,"
        + "org.osgi.service.event;version=1.4.0,org.osgi.service.log;version=1.3.0";

    private PluginHost() {
    }

    /**
     * Starts a framework with the event admin bundle and the plug-in bundle started in it. The
     * plug-in's classes are loaded from the host's class path, so host and plug-in share them.
     */
    public static Framework start(String bundleJar) throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, SHARED_PACKAGES);
        config.put(Constants.FRAMEWORK_BOOTDELEGATION, "com.valbevan.apm.metro.*");
        config.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_FRAMEWORK);
        config.put(Constants.FRAMEWORK_STORAGE, new File(new File(bundleJar).getAbsoluteFile().getParentFile(), "felix-cache").getPath());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Framework framework = ServiceLoader.load(FrameworkFactory.class, PluginHost.class.getClassLoader()).iterator().next().newFramework(config);
        framework.start();
        BundleContext context = framework.getBundleContext();
        JarURLConnection eventAdmin = (JarURLConnection) PluginHost.class.getClassLoader()
            .getResource("org/apache/felix/eventadmin/impl/Activator.class").openConnection();
        context.installBundle(eventAdmin.getJarFileURL().toString()).start();
        context.installBundle(new File(bundleJar).toURI().toString()).start();
        return framework;
    }

    public static void main(String[] args) throws Exception {
        Framework framework = start(args[0]);
        BundleContext context = framework.getBundleContext();
        context.registerService(EventHandler.class, new EventHandler() {
            @Override
            public void handleEvent(Event event) {
                System.out.println("registered series " + event.getProperty(IMetro.SERIES_ID));
            }
        }, new Hashtable<String, Object>(Collections.singletonMap(EventConstants.EVENT_TOPIC, IMetro.SERIES_REGISTERED_EVENT_TOPIC)));
        IMetro metro = context.getService(context.getServiceReference(IMetro.class));
        IMetroAPI api = metro;

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length != 2) {
                System.out.println("expected: <seriesId> <value>");
                continue;
            }
            Metric<?> metric;
            try {
                metric = new NumericMetric(Double.valueOf(parts[1]));
            } catch (NumberFormatException notANumber) {
                metric = new Metric<>(parts[1]);
            }
            boolean created = metro.post(parts[0], metric);
            System.out.println(parts[0] + ": " + (created ? "created" : "posted")
                + ", latest " + api.getSeries(parts[0]).getLatestDiscreteValue());
        }
        framework.stop();
        framework.waitForStop(10000);
    }
}
