package com.drarinor.UNORPG.g;

/**
 * Holds the cloud-to-device message permission name, which is under the com.bellatix.UNORPG
 * package.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.bellatix.UNORPG.permission.C2D_MESSAGE";
    }
}
