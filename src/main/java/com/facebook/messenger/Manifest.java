/*
 * Supplies the shared C2D_MESSAGE permission name as a static constant.
 */
package com.facebook.messenger;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.galsario.motogp.permission.C2D_MESSAGE";
    }
}
