// Stand-in for the T store in-app purchase library (not served): an item's authorisation info.
package com.feelingk.iap.net;

public class ItemAuthInfo {
}
