/*
 * Turns SporeClient's per-metric counters into two Prometheus families on each scrape.
 * hlj_requests_latency is a summary that carries only _count and _sum samples. hlj_requests_total
 * is a counter split by a state label. Every sample carries the application name given to the
 * constructor.
 */
package com.renvazo.spore.client.tomcat;

import com.renvazo.spore.client.SporeClient;

import io.prometheus.client.Collector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SporeClientCollector extends Collector {
    private static final String LABEL_NAME_APPLICATION = "application";

    private static final String SAMPLE_NAME_REQUESTS_LATENCY = "hlj_requests_latency";
    private static final String SAMPLE_NAME_REQUESTS_TOTAL = "hlj_requests_total";

    private static final String LABEL_NAME_METRIC = "metric";
    private static final String LABEL_NAME_STATE = "state";


    private String applicationName;

    public SporeClientCollector(String applicationName) {
        this.applicationName = applicationName;
    }

    @Override
    public List<MetricFamilySamples> collect() {
        List<MetricFamilySamples> mfsList = new ArrayList<>(2);

        List<MetricFamilySamples.Sample> summarySamples = new ArrayList<>();
        List<MetricFamilySamples.Sample> countSamples = new ArrayList<>();

        // The map is iterated live: a ConcurrentHashMap iterator does not throw on concurrent
        // puts, and it may or may not include entries added during the scrape.
        ConcurrentHashMap<String, SporeClient.MetricValue> metricValues = SporeClient.getMetricValues();
        Set<Map.Entry<String, SporeClient.MetricValue>> metricValueSet = metricValues.entrySet();

        Iterator<Map.Entry<String, SporeClient.MetricValue>> iterator = metricValueSet.iterator();

        List<String> requestLatencyLabelNames = Arrays.asList(LABEL_NAME_APPLICATION, LABEL_NAME_METRIC);
        List<String> requestTotalLabelNames = Arrays.asList(LABEL_NAME_APPLICATION, LABEL_NAME_METRIC, LABEL_NAME_STATE);

        while (iterator.hasNext()) {
            Map.Entry<String, SporeClient.MetricValue> entry = iterator.next();
            SporeClient.MetricValue value = entry.getValue();

            // Each counter is read on its own, so a scrape taken while recordDuration runs can
            // pair counts and a sum from slightly different moments.
            long successCount = value.getSuccessCount();
            long failCount = value.getFailCount();
            // _count covers all calls: for example, 7 successes and 3 failures give 10, while _sum
            // is the total milliseconds.
            long count = successCount + failCount;

            // The metric label comes from the stored name, which recordDuration sets to the map
            // key.
            List<String> labelValues = Arrays.asList(applicationName, value.getMetricName());
            summarySamples.add(new MetricFamilySamples.Sample(SAMPLE_NAME_REQUESTS_LATENCY + "_count", requestLatencyLabelNames, labelValues, count));
            summarySamples.add(new MetricFamilySamples.Sample(SAMPLE_NAME_REQUESTS_LATENCY + "_sum", requestLatencyLabelNames, labelValues, value.getSum()));

            // State "0" carries the failure count and state "1" the success count, so the example
            // above gives 3 and 7.
            labelValues = Arrays.asList(applicationName, value.getMetricName(), "0");
            countSamples.add(new MetricFamilySamples.Sample(SAMPLE_NAME_REQUESTS_TOTAL, requestTotalLabelNames, labelValues, failCount));

            labelValues = Arrays.asList(applicationName, value.getMetricName(), "1");
            countSamples.add(new MetricFamilySamples.Sample(SAMPLE_NAME_REQUESTS_TOTAL, requestTotalLabelNames, labelValues, successCount));
        }

        // With an empty map both families are still returned, each with no samples.
        MetricFamilySamples requestLatencySamples = new MetricFamilySamples(SAMPLE_NAME_REQUESTS_LATENCY, Type.SUMMARY, SAMPLE_NAME_REQUESTS_LATENCY, summarySamples);
        mfsList.add(requestLatencySamples);

        MetricFamilySamples requestTotalSamples = new MetricFamilySamples(SAMPLE_NAME_REQUESTS_TOTAL, Type.COUNTER, SAMPLE_NAME_REQUESTS_TOTAL, countSamples);
        mfsList.add(requestTotalSamples);

        return mfsList;
    }
}
