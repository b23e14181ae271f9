/*
 * Repeats the shared permission name constant for code in the resources package.
 */
package com.galsario.motogp.resources;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.galsario.motogp.permission.C2D_MESSAGE";
    }
}
