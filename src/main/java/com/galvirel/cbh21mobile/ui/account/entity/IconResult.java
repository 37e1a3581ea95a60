/*
 * Declares an empty type with no fields or methods.
 */
package com.galvirel.cbh21mobile.ui.account.entity;

public class IconResult {
}
