/*
 * Keeps one set of counters per metric name in a static map. recordDuration finds or creates the
 * entry for a name, adds one to its success or failure count, and adds the elapsed milliseconds to
 * its sum. getMetricValues hands out that same map rather than a copy, and a collector walks it on
 * every scrape. The map is shared by every caller in the class loader.
 */
package com.renvazo.spore.client;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class SporeClient {

    /**
     * Keyed by metric name. Entries are only ever added, by recordDuration; a reset zeroes an
     * entry's counters but keeps the entry.
     */
    private static ConcurrentHashMap<String, MetricValue> metricValues = new ConcurrentHashMap<>();

    public static SporeTimer startTime() {
        return SporeTimer.build();
    }

    public static void recordDuration(String metricName, boolean result, SporeTimer sporeTimer) {
        // The lookup runs first without a lock, so the class lock is taken only the first time a
        // name is seen.
        MetricValue metricValue = metricValues.get(metricName);
        if (metricValue == null) {
            // The map is checked again under the class lock, so two first calls for the same name
            // share one MetricValue and neither count is lost. The name is set before the value is
            // put, so a scrape never sees it unnamed.
            synchronized (SporeClient.class) {
                metricValue = metricValues.get(metricName);
                if (metricValue == null) {
                    metricValue = new MetricValue();
                    metricValue.setMetricName(metricName);
                    metricValues.put(metricName, metricValue);
                }
            }
        }
        metricValue.setMetricName(metricName);
        if (result) {
            metricValue.incSuccessCount(1);
        } else {
            metricValue.incFailCount(1);
        }
        // The sum is in milliseconds from SporeTimer. For example, a call of 250 ms followed by
        // one of 40 ms leaves sum 290 and two counted calls.
        metricValue.incSum(sporeTimer.elapsedTime());
    }

    public static class MetricValue{
        private String metricName;
        private AtomicLong successCount = new AtomicLong(0);
        private AtomicLong failCount = new AtomicLong(0);
        private AtomicLong sum = new AtomicLong(0);

        public String getMetricName() {
            return this.metricName;
        }

        public void setMetricName(String metricName) {
            this.metricName= metricName;
        }

        public long getSuccessCount() {
            return successCount.longValue();
        }

        public long getFailCount() {
            return failCount.longValue();
        }

        public long getSum() {
            return sum.longValue();
        }

        public void incSuccessCount(long amt) {
            long value = successCount.addAndGet(amt);
            // If a counter wraps past Long.MAX_VALUE, or goes negative from a negative amount, all
            // three counters of this metric go back to zero, including the one just added.
            if (value < 0) {
                reset();
            }
        }

        public void incFailCount(long amt) {
            long value = failCount.addAndGet(amt);
            if (value < 0) {
                reset();
            }
        }

        public void incSum(long amt) {
            long value = sum.addAndGet(amt);
            if (value < 0) {
                reset();
            }
        }

        public void reset() {
            successCount.set(0);
            failCount.set(0);
            sum.set(0);
        }

        @Override
        public String toString() {
            return "MetricValue{" +
                    "metricName='" + metricName + '\'' +
                    ", successCount=" + successCount +
                    ", failCount=" + failCount +
                    ", sum=" + sum +
                    '}';
        }
    }

    /**
     * Returns the live map, so a reader also sees entries added after this call.
     */
    public static ConcurrentHashMap<String, MetricValue> getMetricValues() {
        return metricValues;
    }

    public static void main(String[] args) {
        // Prints Long.MAX_VALUE and then that value plus one, which wraps to Long.MIN_VALUE.
        Long num = Long.MAX_VALUE;
        System.out.println(num);
        System.out.println(num + 1);
    }
}
