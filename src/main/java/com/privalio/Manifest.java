/*
 * Exposes the platform's media-storage write permission name as a string constant.
 */
package com.privalio;

public final class Manifest {

    public static final class permission {
        public static final java.lang.String WRITE_MEDIA_STORAGE =	"android.permission.WRITE_MEDIA_STORAGE";
    }
}
