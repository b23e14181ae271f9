/*
 * Exposes the same permission name string as the other Manifest classes.
 */
package com.facebook.applinks;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.galsario.motogp.permission.C2D_MESSAGE";
    }
}
