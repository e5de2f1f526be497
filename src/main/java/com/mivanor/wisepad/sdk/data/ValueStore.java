/*
 * Carries one string value as an MSDataStore; it is an empty string until set.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

public  class ValueStore extends MSDataStore implements Serializable {

	public String value = "";

	public ValueStore() {
		super();
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}


	
}
