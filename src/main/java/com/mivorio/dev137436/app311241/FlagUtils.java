/*
 * Returns true only when the bit with value 8 is set.
 */
package com.mivorio.dev137436.app311241;

public final class FlagUtils {
    public static boolean hasFlag(int flags) {
        return (flags & 8) != 0;
    }
}
