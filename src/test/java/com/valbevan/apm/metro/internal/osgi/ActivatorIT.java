/*
 * Runs the bundle in a real OSGi host and checks what Activator sets up: the registry offered
 * under both service interfaces, the JMXMetro MBean that lists series ids until the host stops,
 * and the event sent when a series is first registered. Each test starts a fresh host from the jar
 * named by the bundle.jar property and stops it afterwards.
 */
package com.valbevan.apm.metro.internal.osgi;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.metrics.NumericMetric;
import com.valbevan.fusionreactor.capi.metro.IMetroAPI;
import com.valbevan.fusionreactor.host.PluginHost;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ActivatorIT {

    private Framework framework;
    private BundleContext context;
    private IMetro metro;

    @Before
    public void startTheHost() throws Exception {
        framework = PluginHost.start(System.getProperty("bundle.jar"));
        context = framework.getBundleContext();
        metro = context.getService(context.getServiceReference(IMetro.class));
    }

    @After
    public void stopTheHost() throws Exception {
        framework.stop();
        // Waits up to 10 s for the framework to finish stopping, so the bundle's stop has run
        // before the next test starts a host.
        framework.waitForStop(10000);
    }

    @Test
    public void startOffersTheRegistryAndTheMBeanUntilStop() throws Exception {
        assertNotNull(context.getServiceReference(IMetroAPI.class));
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName(Activator.MBEAN_NAME);

        metro.post("it.start", new NumericMetric(1));
        metro.post("it.start", new NumericMetric(2));
        assertTrue(Arrays.asList((String[]) server.getAttribute(name, "AllSeriesIDs")).contains("it.start"));
        // dumpAg is invoked with a series id and an aggregator id, and its signature is given as
        // two String parameters.
        server.invoke(name, "dumpAg", new Object[] {"it.start", "5s"}, new String[] {String.class.getName(), String.class.getName()});

        // Stopping the host runs Activator.stop, which unregisters the MBean from the platform
        // server.
        stopTheHost();
        assertFalse(server.isRegistered(name));
    }

    @Test
    public void firstPostUnderAnIdSendsTheRegistrationEvent() throws Exception {
        final BlockingQueue<Event> events = new LinkedBlockingQueue<>();
        context.registerService(EventHandler.class, new EventHandler() {
            @Override
            public void handleEvent(Event event) {
                events.add(event);
            }
        }, new Hashtable<String, Object>(Collections.singletonMap(EventConstants.EVENT_TOPIC, IMetro.SERIES_REGISTERED_EVENT_TOPIC)));

        metro.post("it.event", new NumericMetric(1));
        // Event delivery may be asynchronous, so the test waits up to 5 s for the event.
        Event event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull(event);
        assertEquals("it.event", event.getProperty(IMetro.SERIES_ID));

        metro.post("it.event", new NumericMetric(2));
        // A second post under the same id sends no further event within half a second.
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
    }
}
