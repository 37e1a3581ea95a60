/*
 * Names of the custom permissions guarding access to the app's download manager, its advanced
 * features and the sending of download-completed broadcasts.
 */
package com.galvirel.cbh21mobile;

public final class Manifest { 
 
    public static final class permission { 
        public static final String ACCESS_DOWNLOAD_MANAGER="com.galvirel.cbh21mobile.permission.ACCESS_DOWNLOAD_MANAGER";
        public static final String ACCESS_DOWNLOAD_MANAGER_ADVANCED="com.galvirel.cbh21mobile.permission.ACCESS_DOWNLOAD_MANAGER_ADVANCED";
        public static final String SEND_DOWNLOAD_COMPLETED_INTENTS="com.galvirel.cbh21mobile.permission.SEND_DOWNLOAD_COMPLETED_INTENTS";
    } 
}
