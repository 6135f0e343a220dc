/*
 * Holds the application's C2D_MESSAGE permission name as a string constant.
 */
package com.belrenix.mobile.production;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.belrenix.mobile.production.permission.C2D_MESSAGE";
    }
}
