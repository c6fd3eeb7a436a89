/*
 * Checks that the interceptor, added to a Spring ProxyFactory class proxy, times each method
 * carrying the duration annotation under its metric name. A thrown exception counts as a failure
 * and reaches the caller as the same instance. Methods without the annotation are left untouched.
 * The counts are read from SporeClient's static metric map, which every test in the JVM shares.
 */
package com.renvazo.spore.client;

import com.renvazo.spore.client.annotation.SporeMethodDuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.springframework.aop.framework.ProxyFactory;

public class SporeClientInterceptorTest {

    public static class Service {
        @SporeMethodDuration(metricName = "interceptor.service")
        public String greet(String who) {
            return "hello " + who;
        }

        @SporeMethodDuration(metricName = "interceptor.service")
        public void fail(Exception exception) throws Exception {
            throw exception;
        }

        public String plain() {
            return "plain";
        }
    }

    @Test
    public void timesAnnotatedMethodsAndRethrowsTheirFailures() {
        ProxyFactory proxyFactory = new ProxyFactory(new Service());
        // Proxying the class rather than interfaces lets the proxy be cast to Service, which
        // implements none.
        proxyFactory.setProxyTargetClass(true);
        proxyFactory.addAdvice(new SporeClientInterceptor());
        Service service = (Service) proxyFactory.getProxy();

        assertEquals("hello ann", service.greet("ann"));
        service.greet("bob");
        Exception thrown = new Exception("checked failure");
        // assertSame proves the exact exception object, here a checked one, comes back out of the
        // proxy unwrapped.
        assertSame(thrown, assertThrows(Exception.class, () -> service.fail(thrown)));

        // Both annotated methods share one metric name, so two successful greets and one failure
        // land in a single MetricValue.
        SporeClient.MetricValue metricValue = SporeClient.getMetricValues().get("interceptor.service");
        assertEquals(2, metricValue.getSuccessCount());
        assertEquals(1, metricValue.getFailCount());

        // A snapshot of the metric names, so the next assertion can show that calling plain() adds
        // none.
        Set<String> namesBefore = new HashSet<>(SporeClient.getMetricValues().keySet());
        assertEquals("plain", service.plain());
        assertEquals(namesBefore, SporeClient.getMetricValues().keySet());
        // The total stays at 3, so plain() was not counted under the shared name either.
        assertEquals(3, metricValue.getSuccessCount() + metricValue.getFailCount());
    }
}
