/*
 * Permission name strings for the app's two push-message permissions, each prefixed with the
 * package name.
 */
package com.quavoto.douservice;

public final class Manifest {

    public static final class permission {

        public static final String JPUSH_MESSAGE ="com.quavoto.douservice.permission.JPUSH_MESSAGE";

        public static final String MIPUSH_RECEIVE ="com.quavoto.douservice.permission.MIPUSH_RECEIVE";
    }

    }
