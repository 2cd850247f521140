/*
 * Holds the in-app billing public key and the item group and item identifiers as public static
 * constants for other code to read.
 */
package com.ralnerio.callrecord.common.security;

public class Constants {

	/** 구글인앱 */
	public static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	/** Item Group ID */
	public static final String __ITEM_GROUP_ID = "YOUR_ITEM_GROUP_ID";
	/** Item ID */
	public static final String __ITEM_ID = "YOUR_ITEM_ID";
}
