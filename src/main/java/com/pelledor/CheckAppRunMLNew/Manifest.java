/*
 * Holds the permission name strings as constants in a nested permission class.
 */
package com.pelledor.CheckAppRunMLNew;

public final class Manifest {
    public static final class permission {
        public static final String REBOOT="android.permission.REBOOT";
        public static final String WRITE_EXTERNAL_STORAGE="android.permission.WRITE_EXTERNAL_STORAGE";
    }
}
