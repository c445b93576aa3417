/*
 * Holds the alignment enum screens pass to loadAdWithOptions, with NONE its only value.
 */
package com.mivorio.dev137436.app311241;

/**
 * Stand-in for the ad network's settings: only the alignment the screens pass.
 */
final class AdConfig {
    private AdConfig() {
    }

    enum AdAlignment { NONE }
}
