package com.rennono.CockatielSoundsOffline;

/**
 * How the player gets remote audio: streamed while it plays.
 */
public enum StreamType {
    STREAM
}
