/*
 * Marks a method to be timed under the given metric name; runtime retention lets the interceptor
 * find it by reflection.
 */
package com.renvazo.spore.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.METHOD)
public @interface SporeMethodDuration {
    String metricName();
}
