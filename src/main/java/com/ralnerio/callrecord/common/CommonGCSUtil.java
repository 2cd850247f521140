/*
 * Builds a Google Cloud Storage client from an account credential and uses it to look up one
 * object in a bucket. getFile builds a new client through getStorage on each call, returns the
 * object's metadata from objects().get and lets any error reach the caller.
 */
package com.ralnerio.callrecord.common;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.storage.Storage;
import com.google.api.services.storage.model.StorageObject;

public class CommonGCSUtil {
	public static final String application_name = "ACR Cloud";

	public static Storage getStorage(GoogleAccountCredential credential) throws Exception {
		//STEP 1: 클라우드 스토리지 인스턴스를 생성합니다.
		return new Storage.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
				.setApplicationName(application_name)
				.setRootUrl(System.getProperty("gcs.root.url", Storage.DEFAULT_ROOT_URL))
				.build();
	}

	public static StorageObject getFile(GoogleAccountCredential credential, String bucketName , String file_name) throws Exception, GoogleJsonResponseException {
		// STEP 1: Create Google Cloud Storage instance.
		Storage storage = getStorage(credential);
		// STEP 2: Requesting the file.
		Storage.Objects.Get getObject = storage.objects().get(bucketName,file_name);
		// STEP 3: File fetching.
		StorageObject object = getObject.execute();
		return object;
	}
}
