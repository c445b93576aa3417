/*
 * Compares two ints by value, wrapping the == operator in a method.
 */
package com.mivorio.dev137436.app311241;

public final class Equality {
    private Equality() {
    }

    static boolean intEquals(int a, int b) {
        return a == b;
    }
}
