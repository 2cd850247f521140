/*
 * Holds the app's C2D_MESSAGE permission name as a constant that code can refer to.
 */
package com.ralnerio.callrecord;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ralnerio.callrecord.permission.C2D_MESSAGE";
    }
}
