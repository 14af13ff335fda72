/*
 * Holds the package-specific C2D_MESSAGE permission name as a string constant.
 */
package com.velvimex.userapp.lenzerheide;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.velvimex.userapp.lenzerheide.permission.C2D_MESSAGE";
    }
}
