/*
 * Holds the name string of the app's custom REMOTE_API permission as a constant for use in code.
 */
package com.bg.myvpn;

public final class Manifest {
    public static final class permission {
        public static final String REMOTE_API = "com.bg.myvpn.REMOTE_API";
    }
}
