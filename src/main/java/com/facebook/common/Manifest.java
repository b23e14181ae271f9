/*
 * Holds one permission name constant, identical across all these Manifest classes.
 */
package com.facebook.common;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.galsario.motogp.permission.C2D_MESSAGE";
    }
}
