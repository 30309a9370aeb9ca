/*
 * Holds a server path template with one %d integer placeholder for formatting.
 */
package com.syvezo.common.utils;

public class Urls {
    public static String SERVER = "servers-v2/%d";
}
