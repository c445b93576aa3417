/*
 * Two constants; valueOf maps a stored name back and throws on unknown names.
 */
package com.mivorio.dev137436.app311241;

/**
 * How an episode is played: streamed, or downloaded first and then played.
 * The preference stores the constant name.
 */
public enum PlayMode {
    STREAM, DOWNLOAD
}
