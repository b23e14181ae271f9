/*
 * Publishes the shared permission name as a compile-time string constant.
 */
package com.facebook.core;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.galsario.motogp.permission.C2D_MESSAGE";
    }
}
