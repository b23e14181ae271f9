/*
 * Gives login code the same permission name constant used by the other packages.
 */
package com.facebook.login;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.galsario.motogp.permission.C2D_MESSAGE";
    }
}
