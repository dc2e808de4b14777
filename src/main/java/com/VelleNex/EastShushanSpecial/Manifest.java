/*
 * Holds the app's custom message permission name as a constant.
 */
package com.VelleNex.EastShushanSpecial;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.VelleNex.EastShushanSpecial.permission.JPUSH_MESSAGE";
    }
}
