/*
 * Pairs two string fields, one for market indexes and one for popular professions.
 */
package com.galvirel.cbh21mobile.ui.hangqing.entity;

public class DapanAndPopular {
    public String marketIndexList;
    public String popularProfessionList;
}
