package net.renvivel.androxplorerbase.util;

/**
 * Wall-clock time, in the milliseconds the stored update times use.
 */
public final class Clock {
    private Clock() {
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }
}
