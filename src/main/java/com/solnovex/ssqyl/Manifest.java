/*
 * Exposes one custom permission name as a string constant.
 */
package com.solnovex.ssqyl;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String JPUSH_MESSAGE="com.solnovex.ssqyl.permission.JPUSH_MESSAGE";
    }
}
