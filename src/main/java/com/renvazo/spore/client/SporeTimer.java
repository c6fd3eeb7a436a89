/*
 * Measures wall-clock milliseconds from creation; the elapsed time can be negative if the system
 * clock moves back.
 */
package com.renvazo.spore.client;

public class SporeTimer {
    public long start;

    public SporeTimer(long start) {
        this.start = start;
    }

    public static SporeTimer build() {
        return new SporeTimer(System.currentTimeMillis());
    }

    public long elapsedTime() {
        return System.currentTimeMillis() - start;
    }
}
