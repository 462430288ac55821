/*
 * Wires the plug-in into the OSGi host on start and undoes it on stop. start gives MetroImpl the
 * bundle context and, where the host has one, the event admin; it then offers the single MetroImpl
 * instance under two interface names and registers a JMX MBean. stop unregisters the MBean and
 * clears both static references.
 */
package com.valbevan.apm.metro.internal.osgi;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.internal.MetroImpl;
import com.valbevan.apm.metro.internal.osgi.jmx.JMXMetro;
import com.valbevan.fusionreactor.capi.metro.IMetroAPI;

import java.lang.management.ManagementFactory;
import javax.management.ObjectName;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.EventAdmin;

/**
 * Starts the plug-in: hands the bundle context and the event admin to {@link MetroImpl}, offers
 * the registry to the host as a service, and registers the {@link JMXMetro} MBean.
 */
public class Activator implements BundleActivator {

    public static final String MBEAN_NAME = "com.valbevan.apm.metro:type=JMXMetro";

    @Override
    public void start(BundleContext context) throws Exception {
        MetroImpl.setBundleContext(context);
        // The event admin is optional: when the host has no reference for it, none is handed to
        // MetroImpl.
        ServiceReference<EventAdmin> eventAdmin = context.getServiceReference(EventAdmin.class);
        if (eventAdmin != null) {
            MetroImpl.setEventAdmin(context.getService(eventAdmin));
        }
        context.registerService(new String[] {IMetro.class.getName(), IMetroAPI.class.getName()}, MetroImpl.instance(), null);
        // The platform MBean server refuses a second registration under the same name, so stop
        // must unregister it before a restart can succeed.
        ManagementFactory.getPlatformMBeanServer().registerMBean(new JMXMetro(), new ObjectName(MBEAN_NAME));
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(MBEAN_NAME));
        MetroImpl.setEventAdmin(null);
        MetroImpl.setBundleContext(null);
    }
}
