package com.facebook.share;

/**
 * Stand-in for the Facebook SDK's Sharer: only its result type is used.
 */
public interface Sharer {
    class Result {
    }
}
