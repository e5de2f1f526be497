/*
 * Names the card brands the SDK can report, with UNKNOWN as the fallback.
 */
package com.mivanor.wisepad.sdk.view;

public class CardBrands {
	
	public enum CardBrand{
		
		VISA,
		MASTER,
		EXPRESS,
		DINERS,
		DISCOVER,
		JCB,
		MAESTRO,
		RUPAY,
		UNKNOWN;
	}
	

}
