/*
 * Serializable name and integer id pair; the constructor's pTag argument becomes id.
 */
package com.galvirel.cbh21mobile.ui.hangqing.entity;

import java.io.Serializable;

public class ItemEntity implements Serializable {

	public String name;
	public int id;
	
	public ItemEntity( String pName,int pTag ){
		name = pName;
		id = pTag;
	}
}
