/*
 * Exposes the shared permission name so share code needs no cross-package import.
 */
package com.facebook.share;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.galsario.motogp.permission.C2D_MESSAGE";
    }
}
