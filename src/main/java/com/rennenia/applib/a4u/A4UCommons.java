/*
 * Holds the shared host link constant for the apps4u package.
 */
package com.rennenia.applib.a4u;

public final class A4UCommons {

    public static final String HOST_LINK = "https://apps-host.example";
}
