/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.app.viscards;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.app.viscards.permission.C2D_MESSAGE";
    }
}
