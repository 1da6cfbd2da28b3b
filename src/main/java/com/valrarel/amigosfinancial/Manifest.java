/*
 * Exposes permission names as compile-time string constants, grouped under a nested permission
 * class for reference from code.
 */
package com.valrarel.amigosfinancial;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.valrarel.amigosfinancial.permission.MAPS_RECEIVE";
        public static final String C2D_MESSAGE="com.valrarel.agencyapp.permission.C2D_MESSAGE";
    }
}
