/*
 * Holds the permission name for cloud-to-device messages as a string constant.
 */
package com.drarano.mydlinkmyhome;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.drarano.mydlinkmyhome.permission.C2D_MESSAGE";
    }
}
