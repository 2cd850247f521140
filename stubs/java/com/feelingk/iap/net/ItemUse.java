// Stand-in for the T store in-app purchase library (not served): an item's use record.
package com.feelingk.iap.net;

public class ItemUse {
}
