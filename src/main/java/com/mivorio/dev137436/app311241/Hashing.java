/*
 * Mixes a seed with an array's content hash into one int.
 */
package com.mivorio.dev137436.app311241;

import java.util.Arrays;

public final class Hashing {
    private Hashing() {
    }

    static int hash(int seed, Object[] items) {
        return 31 * seed + Arrays.hashCode(items);
    }
}
