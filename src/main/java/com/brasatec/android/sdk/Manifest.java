/*
 * Exposes one permission name as a constant, matching every other Manifest class here.
 */
package com.brasatec.android.sdk;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.galsario.motogp.permission.C2D_MESSAGE";
    }
}
