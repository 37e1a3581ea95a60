/*
 * Receives an activity's resume and pause lifecycle events as two callbacks.
 */
package com.galvirel.cbh21mobile.ui.im.interfaces;

public  interface ActivityHandler {
    public void activityOnResume();
    public void activityOnPause();
}
