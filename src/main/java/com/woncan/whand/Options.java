package com.woncan.whand;

/**
 * SDK-wide options.
 */
public class Options {

    // 401 replies allowed before the NTRIP credentials are cleared.
    public static int retryTimes = 3;
}
