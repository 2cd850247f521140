// Stand-in for the T store in-app purchase library (not served): one purchased item.
package com.feelingk.iap.net;

public class ItemAuth {
	public String pId;
	public String pName;
}
