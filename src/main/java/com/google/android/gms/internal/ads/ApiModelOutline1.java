/*
 * Declares an empty abstract class that cannot be instantiated directly and adds nothing.
 */
package com.google.android.gms.internal.ads;

public abstract /* synthetic */ class ApiModelOutline1 {
}
