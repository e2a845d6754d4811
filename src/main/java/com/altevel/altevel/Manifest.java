package com.altevel.altevel;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission name built from the app package; it must match the manifest declaration.
         */
        public static final String C2D_MESSAGE = "com.altevel.altevel.permission.C2D_MESSAGE";
    }
}
