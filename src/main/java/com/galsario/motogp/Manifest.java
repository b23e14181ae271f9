/*
 * Holds the permission name whose value every other Manifest class copies verbatim.
 */
package com.galsario.motogp;

public final class Manifest {
    public static final class permission {
        /**
         * As a static final String literal this is inlined into callers, so changing it requires
         * recompiling them.
         */
        public static final java.lang.String C2D_MESSAGE = "com.galsario.motogp.permission.C2D_MESSAGE";
    }
}
