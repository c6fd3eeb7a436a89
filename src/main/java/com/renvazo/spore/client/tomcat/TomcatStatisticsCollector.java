/*
 * Reports JVM memory, memory pools, Tomcat thread pools and request processors, and garbage
 * collection as Prometheus metric families, with every sample labelled by the application name.
 * The constructor looks up the ThreadPool and GlobalRequestProcessor MBeans once through Tomcat's
 * modeler Registry. collect then reads their attributes on every scrape, together with figures
 * from Runtime and the platform MXBeans. Every value is turned into a double, and attribute values
 * that cannot be parsed become 0. Memory and Tomcat figures are exposed as gauges, and
 * per-collector GC counts and times as a summary.
 */
package com.renvazo.spore.client.tomcat;

import io.prometheus.client.Collector;
import io.prometheus.client.SummaryMetricFamily;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import org.apache.tomcat.util.modeler.Registry;

public class TomcatStatisticsCollector extends Collector {
    private static final String LABEL_NAME_APPLICATION = "application";

    /**
     * Obtained from Tomcat's modeler Registry with null keys; the same server is used both to find
     * the MBeans and later to read their attributes.
     */
    protected MBeanServer mBeanServer =null;
    /**
     * Names of the MBeans matching *:type=ThreadPool,* at construction time; pools registered
     * afterwards are not reported.
     */
    protected List<ObjectName> threadPools = new ArrayList<ObjectName>();
    /**
     * The same, for MBeans matching *:type=GlobalRequestProcessor,* at construction time.
     */
    protected List<ObjectName> globalRequestProcessors = new ArrayList<ObjectName>();

    /**
     * Value of the application label on every sample this collector emits.
     */
    private String applicationName;

    public TomcatStatisticsCollector(String applicationName) {
        this.applicationName = applicationName;
        // The lookups below run only here. If the server has no matching MBeans yet, the lists
        // stay empty and the thread pool and request families are exported with no samples.
        mBeanServer = Registry.getRegistry(null,null).getMBeanServer();
        try{
            // The pattern matches type=ThreadPool in any domain, with any further key properties.
            String onStr = "*:type=ThreadPool,*";
            ObjectName objectName = new ObjectName(onStr);
            // A null query expression keeps every name the pattern matches.
            Set<ObjectInstance> set = mBeanServer.queryMBeans(objectName, null);
            Iterator<ObjectInstance> iterator = set.iterator();
            while (iterator.hasNext()){
                ObjectInstance oi = iterator.next();
                threadPools.add(oi.getObjectName());
            }
            onStr = "*:type=GlobalRequestProcessor,*";
            objectName = new ObjectName(onStr);
            set = mBeanServer.queryMBeans(objectName, null);
            iterator = set.iterator();
            while (iterator.hasNext()){
                ObjectInstance oi = iterator.next();
                globalRequestProcessors.add(oi.getObjectName());
            }

        }catch (Exception e){
            // A failure here, such as an invalid pattern, only prints the stack trace. Names
            // already added are kept and the collector is still built.
            e.printStackTrace();
        }
    }

    /**
     * Builds the families in a fixed order: runtime memory, memory pools, thread pools, request
     * processors, then GC. Everything runs inside one try block, so an exception stops collection
     * at that point and only the families added before it are returned. For example, a thread-pool
     * attribute that cannot be read leaves only the seven memory families.
     */
    @Override
    public List<Collector.MetricFamilySamples> collect() {
        List<Collector.MetricFamilySamples> metricFamilySamplesList = new ArrayList<>();
        try {
            //MemoryPool
            SortedMap<String, MemoryPoolMXBean>  memoryPoolMBeans = new TreeMap<String, MemoryPoolMXBean>();
            // Pools are keyed by type text plus name, so the output order is stable across scrapes
            // and pools of one type sit together; two pools with the same type and name would keep
            // only the last.
            for (MemoryPoolMXBean mbean : ManagementFactory.getMemoryPoolMXBeans()) {
                String sortKey = mbean.getType() + ":" + mbean.getName();
                memoryPoolMBeans.put(sortKey, mbean);
            }

            // Heap figures from Runtime, in bytes: free and total refer to the memory currently
            // reserved, and max to the most the JVM will try to use (Long.MAX_VALUE if there is no
            // limit).
            Long freeMemory = Runtime.getRuntime().freeMemory();
            Long totalMemory = Runtime.getRuntime().totalMemory();
            Long maxMemory = Runtime.getRuntime().maxMemory();

            // Each of these three families holds a single sample, labelled only with the
            // application.
            List<Collector.MetricFamilySamples.Sample> tomcat_memory_freeMemorySamples = new ArrayList<>();
            List<Collector.MetricFamilySamples.Sample> tomcat_memory_totalMemorySamples = new ArrayList<>();
            List<Collector.MetricFamilySamples.Sample> tomcat_memory_maxMemorySamples = new ArrayList<>();

            //tomcat_memory_freeMemory
            tomcat_memory_freeMemorySamples.add(new MetricFamilySamples.Sample("tomcat_memory_freeMemory",
                    Arrays.asList("application"),
                    Arrays.asList(applicationName),
                    freeMemory.doubleValue()));

            //tomcat_memory_totalMemory
            tomcat_memory_totalMemorySamples.add(new MetricFamilySamples.Sample("tomcat_memory_totalMemory",
                    Arrays.asList("application"),
                    Arrays.asList(applicationName),
                    totalMemory.doubleValue()));

            //tomcat_memory_maxMemory
            tomcat_memory_maxMemorySamples.add(new MetricFamilySamples.Sample("tomcat_memory_maxMemory",
                    Arrays.asList("application"),
                    Arrays.asList(applicationName),
                    maxMemory.doubleValue()));

            metricFamilySamplesList.add(buildGauge("tomcat_memory_freeMemory", "tomcat memory freeMemory", tomcat_memory_freeMemorySamples));
            metricFamilySamplesList.add(buildGauge("tomcat_memory_totalMemory", "tomcat memory totalMemory", tomcat_memory_totalMemorySamples));
            metricFamilySamplesList.add(buildGauge("tomcat_memory_maxMemory", "tomcat memory maxMemory", tomcat_memory_maxMemorySamples));

            // These four families get one sample per pool, labelled by pool name, pool type and
            // application.
            List<Collector.MetricFamilySamples.Sample> tomcat_memory_initialSamples = new ArrayList<>();
            List<Collector.MetricFamilySamples.Sample> tomcat_memory_totalSamples = new ArrayList<>();
            List<Collector.MetricFamilySamples.Sample> tomcat_memory_maximumSamples = new ArrayList<>();
            List<Collector.MetricFamilySamples.Sample> tomcat_memory_usedSamples = new ArrayList<>();
            //tomcat_memory_xx
            for(MemoryPoolMXBean memoryPoolMBean : memoryPoolMBeans.values()){
                // Usage is read once per pool, so the four figures of one pool come from the same
                // snapshot.
                MemoryUsage usage = memoryPoolMBean.getUsage();
                String memoryPoolName = memoryPoolMBean.getName();
                String memoryType = memoryPoolMBean.getType().toString();

                // MemoryUsage gives -1 for an undefined initial or maximum size, and that value is
                // exported as -1.0.
                Long initial = usage.getInit();
                // The committed size is exported under the name total.
                Long total = usage.getCommitted();
                Long maximum = usage.getMax();
                Long used = usage.getUsed();

                tomcat_memory_initialSamples.add(new MetricFamilySamples.Sample("tomcat_memory_initial",
                        Arrays.asList("poolName", "poolType", "application"),
                        Arrays.asList(memoryPoolName, memoryType, applicationName),
                        initial.doubleValue()));

                tomcat_memory_totalSamples.add(new MetricFamilySamples.Sample("tomcat_memory_total",
                        Arrays.asList("poolName", "poolType", "application"),
                        Arrays.asList(memoryPoolName, memoryType, applicationName),
                        total.doubleValue()));

                tomcat_memory_maximumSamples.add(new MetricFamilySamples.Sample("tomcat_memory_maximum",
                        Arrays.asList("poolName", "poolType", "application"),
                        Arrays.asList(memoryPoolName, memoryType, applicationName),
                        maximum.doubleValue()));

                tomcat_memory_usedSamples.add(new MetricFamilySamples.Sample("tomcat_memory_used",
                        Arrays.asList("poolName", "poolType", "application"),
                        Arrays.asList(memoryPoolName, memoryType, applicationName),
                        used.doubleValue()));
            }
            metricFamilySamplesList.add(buildGauge("tomcat_memory_initial", "tomcat_memory_initial", tomcat_memory_initialSamples));
            metricFamilySamplesList.add(buildGauge("tomcat_memory_total", "tomcat_memory_total", tomcat_memory_totalSamples));
            metricFamilySamplesList.add(buildGauge("tomcat_memory_maximum", "tomcat_memory_maximum", tomcat_memory_maximumSamples));
            metricFamilySamplesList.add(buildGauge("tomcat_memory_used", "tomcat_memory_used", tomcat_memory_usedSamples));


            // These four gauges get one sample per pool found at construction, labelled by pool
            // name and application.
            List<Collector.MetricFamilySamples.Sample> tomcat_threadPool_maxThreadsSamples = new ArrayList<>();
            List<Collector.MetricFamilySamples.Sample> tomcat_threadPool_currentThreadCountSamples = new ArrayList<>();
            List<Collector.MetricFamilySamples.Sample> tomcat_threadPool_currentThreadsBusySamples = new ArrayList<>();
            List<Collector.MetricFamilySamples.Sample> tomcat_threadPool_keepAliveCountSamples = new ArrayList<>();
            //tomcat_threadPool_xx
            for(ObjectName objectName : threadPools){
                // Quote marks are stripped from the name key, so a quoted value such as "conn-1"
                // becomes conn-1. If the key is absent, getKeyProperty returns null, the replace
                // call throws, and collect ends here.
                String name = objectName.getKeyProperty("name").replace("\"", "");
                // These three attributes are required: if any of them cannot be read, getAttribute
                // throws and collect stops.
                Object maxThreads = mBeanServer.getAttribute(objectName,"maxThreads");
                Object currentThreadCount = mBeanServer.getAttribute(objectName,"currentThreadCount");
                Object currentThreadsBusy = mBeanServer.getAttribute(objectName,"currentThreadsBusy");
                Object keepAliveCount;
                // keepAliveCount is optional; when the attribute is missing or unreadable it is
                // reported as 0.
                try {
                    keepAliveCount = mBeanServer.getAttribute(objectName, "keepAliveCount");
                }catch (Exception e){
                    // Boxed to Integer 0, which object2Double turns into 0.0.
                    keepAliveCount = 0;
                }

                //tomcat_threadPool_maxThreads
                tomcat_threadPool_maxThreadsSamples.add(new MetricFamilySamples.Sample("tomcat_threadPool_maxThreads",
                        Arrays.asList("name", "application"),
                        Arrays.asList(name, applicationName),
                        object2Double(maxThreads).doubleValue()));

                //tomcat_threadPool_currentThreadCount
                tomcat_threadPool_currentThreadCountSamples.add(new MetricFamilySamples.Sample("tomcat_threadPool_currentThreadCount",
                        Arrays.asList("name", "application"),
                        Arrays.asList(name, applicationName),
                        object2Double(currentThreadCount).doubleValue()));

                //tomcat_threadPool_currentThreadsBusy
                tomcat_threadPool_currentThreadsBusySamples.add(new MetricFamilySamples.Sample("tomcat_threadPool_currentThreadsBusy",
                        Arrays.asList("name", "application"),
                        Arrays.asList(name, applicationName),
                        object2Double(currentThreadsBusy).doubleValue()));

                //tomcat_threadPool_keepAliveCount
                tomcat_threadPool_keepAliveCountSamples.add(new MetricFamilySamples.Sample("tomcat_threadPool_keepAliveCount",
                        Arrays.asList("name", "application"),
                        Arrays.asList(name, applicationName),
                        object2Double(keepAliveCount).doubleValue()));
            }
            // Added after the loop even when no pools were found, in which case each family is
            // empty.
            metricFamilySamplesList.add(buildGauge("tomcat_threadPool_maxThreads", "tomcat_threadPool_maxThreads", tomcat_threadPool_maxThreadsSamples));
            metricFamilySamplesList.add(buildGauge("tomcat_threadPool_currentThreadCount", "tomcat_threadPool_currentThreadCount", tomcat_threadPool_currentThreadCountSamples));
            metricFamilySamplesList.add(buildGauge("tomcat_threadPool_currentThreadsBusy", "tomcat_threadPool_currentThreadsBusy", tomcat_threadPool_currentThreadsBusySamples));
            metricFamilySamplesList.add(buildGauge("tomcat_threadPool_keepAliveCount", "tomcat_threadPool_keepAliveCount", tomcat_threadPool_keepAliveCountSamples));

            // Six gauges per request processor, read the same way as the thread pool figures but
            // with no optional attribute, so any unreadable one ends collect.
            List<Collector.MetricFamilySamples.Sample> tomcat_request_maxTimeSamples = new ArrayList<>();
            List<Collector.MetricFamilySamples.Sample> tomcat_request_processingTimeSamples = new ArrayList<>();
            List<Collector.MetricFamilySamples.Sample> tomcat_request_requestCountSamples = new ArrayList<>();
            List<Collector.MetricFamilySamples.Sample> tomcat_request_errorCountSamples = new ArrayList<>();
            List<Collector.MetricFamilySamples.Sample> tomcat_request_bytesReceivedSamples = new ArrayList<>();
            List<Collector.MetricFamilySamples.Sample> tomcat_request_bytesSentSamples = new ArrayList<>();
            //tomcat_request_xx
            for(ObjectName objectName : globalRequestProcessors){
                // Quote marks are stripped from the name as for thread pools.
                String name = objectName.getKeyProperty("name").replace("\"", "");
                // maxTime and processingTime are exported exactly as the MBean reports them, with
                // no unit conversion.
                Object maxTime = mBeanServer.getAttribute(objectName,"maxTime");
                Object processingTime = mBeanServer.getAttribute(objectName,"processingTime");
                Object requestCount = mBeanServer.getAttribute(objectName,"requestCount");
                Object errorCount = mBeanServer.getAttribute(objectName,"errorCount");
                Object bytesReceived = mBeanServer.getAttribute(objectName,"bytesReceived");
                Object bytesSent = mBeanServer.getAttribute(objectName,"bytesSent");

                //tomcat_request_maxTime
                tomcat_request_maxTimeSamples.add(new MetricFamilySamples.Sample("tomcat_request_maxTime",
                        Arrays.asList("name", "application"),
                        Arrays.asList(name, applicationName),
                        object2Double(maxTime).doubleValue()));

                //tomcat_request_processingTime
                tomcat_request_processingTimeSamples.add(new MetricFamilySamples.Sample("tomcat_request_processingTime",
                        Arrays.asList("name", "application"),
                        Arrays.asList(name, applicationName),
                        object2Double(processingTime).doubleValue()));

                //tomcat_request_requestCount
                tomcat_request_requestCountSamples.add(new MetricFamilySamples.Sample("tomcat_request_requestCount",
                        Arrays.asList("name", "application"),
                        Arrays.asList(name, applicationName),
                        object2Double(requestCount).doubleValue()));

                //tomcat_request_errorCount
                tomcat_request_errorCountSamples.add(new MetricFamilySamples.Sample("tomcat_request_errorCount",
                        Arrays.asList("name", "application"),
                        Arrays.asList(name, applicationName),
                        object2Double(errorCount).doubleValue()));

                //tomcat_request_bytesReceived
                tomcat_request_bytesReceivedSamples.add(new MetricFamilySamples.Sample("tomcat_request_bytesReceived",
                        Arrays.asList("name", "application"),
                        Arrays.asList(name, applicationName),
                        object2Double(bytesReceived).doubleValue()));

                //tomcat_request_bytesSent
                tomcat_request_bytesSentSamples.add(new MetricFamilySamples.Sample("tomcat_request_bytesSent",
                        Arrays.asList("name", "application"),
                        Arrays.asList(name, applicationName),
                        object2Double(bytesSent).doubleValue()));
            }
            metricFamilySamplesList.add(buildGauge("tomcat_request_maxTime", "tomcat_request_maxTime", tomcat_request_maxTimeSamples));
            metricFamilySamplesList.add(buildGauge("tomcat_request_processingTime", "tomcat_request_processingTime", tomcat_request_processingTimeSamples));
            metricFamilySamplesList.add(buildGauge("tomcat_request_requestCount", "tomcat_request_requestCount", tomcat_request_requestCountSamples));
            metricFamilySamplesList.add(buildGauge("tomcat_request_errorCount", "tomcat_request_errorCount", tomcat_request_errorCountSamples));
            metricFamilySamplesList.add(buildGauge("tomcat_request_bytesReceived", "tomcat_request_bytesReceived", tomcat_request_bytesReceivedSamples));
            metricFamilySamplesList.add(buildGauge("tomcat_request_bytesSent", "tomcat_request_bytesSent", tomcat_request_bytesSentSamples));


            // One summary family labelled by collector name and application. Each collector adds
            // _count from its collection count and _sum from its accumulated collection time.
            List<GarbageCollectorMXBean> garbageCollectorMXBeans = ManagementFactory.getGarbageCollectorMXBeans();
            // The label names are given here, and the matching values with each addMetric call, in
            // the same order.
            SummaryMetricFamily gcCollection = new SummaryMetricFamily("jvm_gc_collection_seconds",
                    "Time spent in a given JVM garbage collector in seconds.",
                    Arrays.asList("gc", "application"));
            // Time is divided by MILLISECONDS_PER_SECOND, so 2500 ms becomes 2.5 s. A collector
            // reporting -1 for an undefined count or time passes that through, and the time
            // becomes -0.001.
            for (GarbageCollectorMXBean gc : garbageCollectorMXBeans) {
                // collection time is reported in milliseconds
                gcCollection.addMetric(
                        Arrays.asList(gc.getName(),applicationName),
                        gc.getCollectionCount(),
                        gc.getCollectionTime()/MILLISECONDS_PER_SECOND);
            }
            // Added last, so any earlier exception leaves this family out.
            metricFamilySamplesList.add(gcCollection);
        }catch (Exception e){
            // Exceptions are printed and swallowed, so the scrape still receives the partial list.
            e.printStackTrace();
        }
        return metricFamilySamplesList;
    }

    /**
     * Wraps the samples as a GAUGE family; the sample names passed in match the family name.
     */
    private MetricFamilySamples buildGauge(String name, String help, List<MetricFamilySamples.Sample> samples) {
        return new MetricFamilySamples(name, Type.GAUGE, help, samples);
    }

    /**
     * Converts any attribute value through its string form. Integer 200 gives "200" and then
     * 200.0. A null value gives "null", which fails to parse and returns 0.0, and so does any
     * other non-numeric value.
     */
    private Double object2Double(Object object) {
        try {
            return Double.valueOf(String.valueOf(object));
        } catch (Exception e) {
            return Double.valueOf(0);
        }
    }
}
