/*
 * Lists the two store platforms, ANDROID and AMAZON, that a build can sell through.
 */
package com.rennoto.plugin;

public enum Platform {
    ANDROID,
    AMAZON
}
