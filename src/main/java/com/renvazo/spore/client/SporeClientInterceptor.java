/*
 * Times methods that carry SporeMethodDuration when they are called through an AOP alliance proxy.
 * The interceptor starts a SporeTimer, reads the metric name from the annotation, runs the call,
 * and records success or failure through SporeClient.recordDuration. Methods without the
 * annotation are passed straight through.
 */
package com.renvazo.spore.client;

import com.renvazo.spore.client.annotation.SporeMethodDuration;

import java.lang.annotation.Annotation;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class SporeClientInterceptor implements MethodInterceptor {

    public Object invoke(MethodInvocation methodInvocation) throws Throwable {
        //have annotations on method
        if (methodInvocation.getMethod().isAnnotationPresent(SporeMethodDuration.class)) {
            //1.Start Timer
            SporeTimer sporeTimer = SporeClient.startTime();
            //2.Find annotations and read metricName
            Annotation[] annotations = methodInvocation.getMethod().getDeclaredAnnotations();
            // The timer is already running, so the time spent scanning annotations counts toward
            // the duration.
            SporeMethodDuration sporeMethodDuration = null;
            for (Annotation an : annotations) {
                if (an.annotationType().equals(SporeMethodDuration.class)) {
                    sporeMethodDuration = (SporeMethodDuration)an;
                }
            }

            // If no matching declared annotation is found, the call falls through untimed to the
            // proceed below.
            if (sporeMethodDuration != null) {
                String metricName =sporeMethodDuration.metricName();
                // Any Throwable, checked or not, is recorded as a failure and then rethrown
                // unchanged, so callers see the same exception they would without the interceptor.
                try {
                    //3.Execute method
                    Object object = methodInvocation.proceed();
                    //4.Commit success
                    SporeClient.recordDuration(metricName, true, sporeTimer);
                    return object;
                }
                catch (Throwable throwable) {
                    //5.Commit fail
                    SporeClient.recordDuration(metricName, false, sporeTimer);
                    throw throwable;
                }
            }
        }
        //Execute method without timing
        return methodInvocation.proceed();
    }
}
