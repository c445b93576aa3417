package com.mivorio.dev137436.app311241;

/**
 * Stand-in for the ad library's banner host; SlideBanner only keeps a reference of this type.
 */
public interface BannerHost {
}
