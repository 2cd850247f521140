// Stand-in for KT's open API SDK (uCloud, not served on Maven Central): the logger the SDK
// writes to (AndroidLogger in src/main/java implements it).
package com.kt.openplatform.sdk.util;

public interface SdkLogger {
	void info(Object msg);

	void debug(Object msg);

	void error(Object msg);

	void error(Object msg, Throwable tw);
}
