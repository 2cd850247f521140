package com.ralnerio.callrecord.setting.cloud.skydrive;

import org.json.JSONObject;

/**
 * One item (file, folder, ...) of a OneDrive listing, read from the JSON object the Live
 * Connect API returns for it.
 */
public class SkyDriveObject {
	private final JSONObject mObject;

	private SkyDriveObject(JSONObject object) {
		mObject = object;
	}

	public static SkyDriveObject create(JSONObject object) {
		return new SkyDriveObject(object == null ? new JSONObject() : object);
	}

	public String getType() {
		return mObject.optString("type");
	}

	public String getName() {
		return mObject.optString("name");
	}

	public String getId() {
		return mObject.optString("id");
	}

	public JSONObject toJson() {
		return mObject;
	}
}
