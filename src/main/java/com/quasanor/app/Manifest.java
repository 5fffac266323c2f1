/*
 * Exposes the app's JPUSH_MESSAGE permission name as a compile-time constant.
 */
package com.quasanor.app;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.quasanor.app.permission.JPUSH_MESSAGE";
    }
}
