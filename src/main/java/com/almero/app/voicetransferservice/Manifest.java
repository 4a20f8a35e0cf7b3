/*
 * Exposes the app's custom SECURITY permission name as a string constant.
 */
package com.almero.app.voicetransferservice;

public final class Manifest {
    public static final class permission {
        public static final String SECURITY="com.crucialtec.btp.SECURITY";
    }
}
