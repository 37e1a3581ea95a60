/*
 * Is told, with no details, that the contact roster has changed.
 */
package com.galvirel.cbh21mobile.ui.im.interfaces;

public interface RosterChangerListener {
    public void rosterChanged();
}
