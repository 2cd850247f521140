// Stand-in for the Live SDK (not served): the answer of one drive call, a JSON object shaped as
// the Live Connect REST API's (an item, {"data":[items]}, or {"error":{"code","message"}}).
package com.microsoft.live;

import org.json.JSONObject;

public class LiveOperation {

	private final String mPath;
	private final JSONObject mResult;

	LiveOperation(String path, JSONObject result) {
		mPath = path;
		mResult = result;
	}

	public String getPath() {
		return mPath;
	}

	public JSONObject getResult() {
		return mResult;
	}
}
