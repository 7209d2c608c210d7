/*
 * Constant strings naming the app's custom permissions, grouped in a nested permission class.
 */
package com.teldedex.taxinapoli;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.teldedex.taxinapoli.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.teldedex.taxinapoli.permission.MAPS_RECEIVE";
    }
}
