/*
 * Exercises SporeClient's static recording directly: per-name success and failure counts, the
 * duration sum, and the rule that a wrap past Long.MAX_VALUE resets a metric. Durations are made
 * predictable by moving a timer's start into the past.
 */
package com.renvazo.spore.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SporeClientTest {

    /**
     * Subtracting from the package-visible start field makes the recorded duration at least millis
     * without sleeping.
     */
    private static SporeTimer startedMillisAgo(long millis) {
        SporeTimer sporeTimer = SporeClient.startTime();
        sporeTimer.start -= millis;
        return sporeTimer;
    }

    @Test
    public void recordDurationAddsToTheRightCountAndToTheSum() {
        SporeClient.recordDuration("client.record", true, startedMillisAgo(100));
        SporeClient.recordDuration("client.record", true, startedMillisAgo(100));
        SporeClient.recordDuration("client.record", false, startedMillisAgo(200));

        SporeClient.MetricValue metricValue = SporeClient.getMetricValues().get("client.record");
        assertEquals("client.record", metricValue.getMetricName());
        assertEquals(2, metricValue.getSuccessCount());
        assertEquals(1, metricValue.getFailCount());
        // The lower bound is 100 + 100 + 200 = 400 ms of back-dated time. The upper bound leaves
        // ten seconds of slack for a slow run.
        assertTrue(metricValue.getSum() >= 400 && metricValue.getSum() < 10400);
    }

    @Test
    public void anyCounterWrappingPastMaxResetsAllThree() {
        SporeClient.recordDuration("client.wrap", true, startedMillisAgo(50));
        SporeClient.recordDuration("client.wrap", false, startedMillisAgo(50));
        SporeClient.MetricValue metricValue = SporeClient.getMetricValues().get("client.wrap");
        // With success at 1, adding Long.MAX_VALUE wraps it negative. The test expects success,
        // fail and sum all back at zero, so their total is 0.
        metricValue.incSuccessCount(Long.MAX_VALUE);
        assertEquals(0, metricValue.getSuccessCount() + metricValue.getFailCount() + metricValue.getSum());

        // One fresh record before each wrap makes the counter under test nonzero again, so adding
        // MAX_VALUE overflows it: fail goes to 1, and sum goes to at least 50.
        SporeClient.recordDuration("client.wrap", false, startedMillisAgo(50));
        metricValue.incFailCount(Long.MAX_VALUE);
        assertEquals(0, metricValue.getSuccessCount() + metricValue.getFailCount() + metricValue.getSum());

        SporeClient.recordDuration("client.wrap", true, startedMillisAgo(50));
        metricValue.incSum(Long.MAX_VALUE);
        assertEquals(0, metricValue.getSuccessCount() + metricValue.getFailCount() + metricValue.getSum());
    }

    @Test
    public void mainPrintsMaxValueAndTheValueItWrapsTo() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is swapped to capture main's output and restored in finally, so later tests
        // keep the real console.
        PrintStream systemOut = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            SporeClient.main(new String[0]);
        } finally {
            System.setOut(systemOut);
        }
        String separator = System.lineSeparator();
        // Expects Long.MAX_VALUE and then MAX_VALUE + 1 wrapped to Long.MIN_VALUE, each followed
        // by the platform line separator.
        assertEquals("9223372036854775807" + separator + "-9223372036854775808" + separator, out.toString());
    }
}
