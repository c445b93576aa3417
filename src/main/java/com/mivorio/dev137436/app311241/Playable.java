package com.mivorio.dev137436.app311241;

public interface Playable {
    void start();
    boolean isStarted();
}
