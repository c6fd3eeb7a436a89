/*
 * Checks TomcatStatisticsCollector, which exports Tomcat thread pool and request statistics from
 * MBeans alongside JVM memory and garbage collection figures, each labelled with the application.
 * One test starts a real Tomcat on a free port and reads its connector's samples. The other
 * registers a fake thread pool with missing and non-numeric attributes and expects zeros while the
 * rest of the scrape still completes. Both tests share the JVM family checks in assertJvmFamilies.
 */
package com.renvazo.spore.client.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.modeler.Registry;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TomcatStatisticsCollectorTest {

    /**
     * A thread pool that has no keepAliveCount and whose maxThreads is not a number. The getters
     * are lower case after "get" so that the attribute names match Tomcat's.
     */
    public interface BrokenPoolMBean {
        /**
         * Returning a String makes the maxThreads attribute the non-numeric "many".
         */
        String getmaxThreads();

        int getcurrentThreadCount();

        int getcurrentThreadsBusy();
    }

    /**
     * Standard MBean rules need the interface to be named after the class plus "MBean", or
     * registerMBean rejects the instance.
     */
    public static class BrokenPool implements BrokenPoolMBean {
        public String getmaxThreads() {
            return "many";
        }

        public int getcurrentThreadCount() {
            // The one numeric value the second test reads back, proving good attributes survive
            // beside bad ones.
            return 3;
        }

        public int getcurrentThreadsBusy() {
            return 1;
        }
    }

    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder baseDir = new TemporaryFolder();

    /**
     * Each call to metricFamilySamples runs the registered collectors again, so the names reflect
     * a fresh scrape.
     */
    private static Set<String> familyNames(CollectorRegistry registry) {
        Set<String> names = new HashSet<>();
        for (Collector.MetricFamilySamples family : Collections.list(registry.metricFamilySamples())) {
            names.add(family.name);
        }
        return names;
    }

    private static void assertJvmFamilies(CollectorRegistry registry) {
        assertTrue(familyNames(registry).containsAll(Arrays.asList("tomcat_memory_freeMemory",
                "tomcat_memory_maxMemory", "tomcat_memory_used", "tomcat_memory_maximum", "jvm_gc_collection_seconds")));
        // The first memory pool and first collector reported by the JVM are used, so the labels
        // match whatever JVM runs the test.
        MemoryPoolMXBean pool = ManagementFactory.getMemoryPoolMXBeans().get(0);
        assertNotNull(registry.getSampleValue("tomcat_memory_used", new String[]{"poolName", "poolType", "application"},
                new String[]{pool.getName(), pool.getType().toString(), "shop"}));
        String gc = ManagementFactory.getGarbageCollectorMXBeans().get(0).getName();
        assertNotNull(registry.getSampleValue("jvm_gc_collection_seconds_count", new String[]{"gc", "application"},
                new String[]{gc, "shop"}));
    }

    @Test
    public void exportsTomcatConnectorAndJvmStatistics() throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(baseDir.getRoot().getPath());
        // Port 0 lets the operating system choose a free port, so the test does not clash with
        // anything already listening.
        tomcat.setPort(0);
        // Creates the default HTTP connector on that port.
        tomcat.getConnector();
        tomcat.start();
        try {
            CollectorRegistry registry = new CollectorRegistry();
            new TomcatStatisticsCollector("shop").register(registry);

            // The connector's name is learned from the first ThreadPool MBean in the Tomcat
            // domain. The name is quoted in the ObjectName, so unquote yields the label value.
            ObjectName threadPool = Registry.getRegistry(null, null).getMBeanServer()
                    .queryNames(new ObjectName("Tomcat:type=ThreadPool,*"), null).iterator().next();
            String connector = ObjectName.unquote(threadPool.getKeyProperty("name"));
            assertTrue(connector.startsWith("http-nio-"));
            String[] labels = {"name", "application"};
            String[] values = {connector, "shop"};
            // 200 is the connector's default maxThreads.
            assertEquals(200.0, registry.getSampleValue("tomcat_threadPool_maxThreads", labels, values), 0);
            assertNotNull(registry.getSampleValue("tomcat_threadPool_keepAliveCount", labels, values));
            // No request has been sent, so the count must still be 0.
            assertEquals(0.0, registry.getSampleValue("tomcat_request_requestCount", labels, values), 0);
            assertNotNull(registry.getSampleValue("tomcat_request_bytesSent", labels, values));
            assertJvmFamilies(registry);
        } finally {
            // stop and then destroy release the port and unregister the connector's MBeans, so the
            // other test does not see them.
            tomcat.stop();
            tomcat.destroy();
        }
    }

    @Test
    public void reportsZeroForMissingOrNonNumericPoolAttributesAndKeepsScraping() throws Exception {
        MBeanServer mBeanServer = Registry.getRegistry(null, null).getMBeanServer();
        // The test expects the collector to find this pool even though its domain is not Tomcat.
        // The name is quoted like Tomcat's, yet the expected label is the bare "broken".
        ObjectName brokenPool = new ObjectName("SporeTest:type=ThreadPool,name=\"broken\"");
        mBeanServer.registerMBean(new BrokenPool(), brokenPool);
        try {
            CollectorRegistry registry = new CollectorRegistry();
            new TomcatStatisticsCollector("shop").register(registry);

            String[] labels = {"name", "application"};
            String[] values = {"broken", "shop"};
            // Non-numeric maxThreads and absent keepAliveCount are both expected to export 0.
            assertEquals(0.0, registry.getSampleValue("tomcat_threadPool_maxThreads", labels, values), 0);
            assertEquals(0.0, registry.getSampleValue("tomcat_threadPool_keepAliveCount", labels, values), 0);
            assertEquals(3.0, registry.getSampleValue("tomcat_threadPool_currentThreadCount", labels, values), 0);
            // The request and JVM families still appear, so a bad pool does not end the scrape.
            assertTrue(familyNames(registry).contains("tomcat_request_requestCount"));
            assertJvmFamilies(registry);
        } finally {
            // Unregistering in finally keeps the fake pool from leaking into other tests on the
            // same MBean server.
            mBeanServer.unregisterMBean(brokenPool);
        }
    }
}
