/*
 * Holds the package's custom permission names as string constants so code can refer to them by
 * field.
 */
package com.valrarel.agencyapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.valrarel.agencyapp.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.valrarel.agencyapp.permission.MAPS_RECEIVE";
    }
}
