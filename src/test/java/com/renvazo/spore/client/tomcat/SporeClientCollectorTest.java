/*
 * Checks how SporeClientCollector turns SporeClient's recorded metrics into two Prometheus
 * families. One is the summary hlj_requests_latency, with a count and sum per application and
 * metric name. The other is the counter hlj_requests_total, split by state: "1" for successes and
 * "0" for failures. The tests share SporeClient's static map, so each uses its own metric name.
 * The last test swaps that map by reflection to scrape in the middle of recording.
 */
package com.renvazo.spore.client.tomcat;

import com.renvazo.spore.client.SporeClient;
import com.renvazo.spore.client.SporeTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

public class SporeClientCollectorTest {

    @Test
    public void exportsLatencySummaryAndTotalsByState() {
        // A timer started 30 ms in the past guarantees a sum of at least 30, while the other two
        // calls add close to zero.
        SporeClient.recordDuration("collector.export", true, new SporeTimer(System.currentTimeMillis() - 30));
        SporeClient.recordDuration("collector.export", true, SporeClient.startTime());
        SporeClient.recordDuration("collector.export", false, SporeClient.startTime());
        CollectorRegistry registry = new CollectorRegistry();
        // A private registry keeps collectors registered elsewhere out of these sample lookups.
        new SporeClientCollector("shop").register(registry);

        String[] latencyLabels = {"application", "metric"};
        String[] latencyValues = {"shop", "collector.export"};
        // The count of 3 is the 2 successes plus the 1 failure.
        assertEquals(3.0, registry.getSampleValue("hlj_requests_latency_count", latencyLabels, latencyValues), 0);
        double sum = SporeClient.getMetricValues().get("collector.export").getSum();
        assertTrue(sum >= 30);
        // The exported sum must equal the stored long sum exactly once converted to double.
        assertEquals(sum, registry.getSampleValue("hlj_requests_latency_sum", latencyLabels, latencyValues), 0);

        String[] totalLabels = {"application", "metric", "state"};
        // State "0" carries the single failure, and state "1" below carries the two successes.
        assertEquals(1.0, registry.getSampleValue("hlj_requests_total", totalLabels,
                new String[]{"shop", "collector.export", "0"}), 0);
        assertEquals(2.0, registry.getSampleValue("hlj_requests_total", totalLabels,
                new String[]{"shop", "collector.export", "1"}), 0);
    }

    @Test
    public void returnsBothFamiliesEmptyWhenNothingIsRecorded() {
        // Clearing the shared map removes metrics recorded by other tests, so the empty case is
        // real.
        SporeClient.getMetricValues().clear();
        List<Collector.MetricFamilySamples> families = new SporeClientCollector("shop").collect();

        // Both families are still returned, with types set and no samples, even with nothing
        // recorded.
        assertEquals(2, families.size());
        assertEquals("hlj_requests_latency", families.get(0).name);
        assertEquals(Collector.Type.SUMMARY, families.get(0).type);
        assertTrue(families.get(0).samples.isEmpty());
        assertEquals(Collector.Type.COUNTER, families.get(1).type);
        assertTrue(families.get(1).samples.isEmpty());
    }

    @Test
    public void scrapeRightAfterTheFirstCallPutsItsValueSeesTheMetricName() throws Exception {
        // A map that scrapes as soon as a new value is put in, as a scrape on another thread can.
        List<Collector.MetricFamilySamples> scraped = new ArrayList<>();
        // Overriding put runs a collect right after the new entry lands, before recordDuration
        // returns, mimicking a concurrent scrape at the worst moment.
        ConcurrentHashMap<String, SporeClient.MetricValue> scrapingMap = new ConcurrentHashMap<String, SporeClient.MetricValue>() {
            @Override
            public SporeClient.MetricValue put(String key, SporeClient.MetricValue value) {
                SporeClient.MetricValue previous = super.put(key, value);
                scraped.addAll(new SporeClientCollector("shop").collect());
                return previous;
            }
        };
        // The private static map is replaced by reflection and restored in finally, so later tests
        // see the original map again.
        Field metricValues = SporeClient.class.getDeclaredField("metricValues");
        metricValues.setAccessible(true);
        Object savedMetricValues = metricValues.get(null);
        metricValues.set(null, scrapingMap);
        try {
            SporeClient.recordDuration("collector.scrape", true, SporeClient.startTime());
        } finally {
            metricValues.set(null, savedMetricValues);
        }

        // scraped is filled only from put, so get(0) throws if recording added no entry through
        // put. The first sample must already carry the application and the metric name as labels.
        assertEquals(Arrays.asList("shop", "collector.scrape"), scraped.get(0).samples.get(0).labelValues);
    }
}
