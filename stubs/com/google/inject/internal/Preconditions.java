// Stand-in for Guice 2's com.google.inject.internal.Preconditions, which cannot sit beside
// RoboGuice's Guice 4: the argument, state and null checks the code calls.
package com.google.inject.internal;

public final class Preconditions {

    public static void checkArgument(boolean expression) {
        if (!expression) throw new IllegalArgumentException();
    }

    public static void checkState(boolean expression) {
        if (!expression) throw new IllegalStateException();
    }

    public static void checkState(boolean expression, Object message) {
        if (!expression) throw new IllegalStateException(String.valueOf(message));
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) throw new NullPointerException();
        return reference;
    }
}
