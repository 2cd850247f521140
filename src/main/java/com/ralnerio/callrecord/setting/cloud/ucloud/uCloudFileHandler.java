/*
 * Moves whole files between local storage and a server URL over HTTP using Apache HttpClient:
 * upload sends the file as the body of a PUT, and download streams a GET response body into a
 * target file. The public methods only stage their arguments in fields, and the private workers
 * read them back from there, so calls that share one instance must not overlap. Upload accepts any
 * 2xx status, while download accepts only 200 and then copies the body through FlushedInputStream
 * in 1 KB blocks. Every outcome, including caught exceptions, is logged under the cloud settings
 * activity's log tag.
 */
package com.ralnerio.callrecord.setting.cloud.ucloud;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.BasicManagedEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Holds the URL and local path in fields; each public call overwrites them and runs the transfer
 * synchronously. The Boolean result is false when an exception was thrown or the server answered
 * with an error status; the HTTP status is also logged.
 */
public class uCloudFileHandler {
	
	public static String TRANSFERMODE_UP = "UP";
	public static String TRANSFERMODE_DOWN = "DN";
	public static String FOLDER_ID = "folder_id";
	public static String FILE_ID = "file_id";
	public static String RESULT_CODE = "result_code";

	/**
	 * Set by whichever public method ran last; upload() and download() take no parameters and read
	 * the URL and paths from these fields.
	 */
	private URL m_serverURL;
	private String m_local_file_path;
	private String m_target_file_path;
	private Context m_delegate;
	
	/**
	 * Blocks the calling thread until the server answers or the attempt throws; the result is
	 * upload()'s Boolean.
	 */
	public Boolean upload_with_URL(URL serverURL, String local_file_path, Context delegate)
	{
		m_serverURL = serverURL;
		m_local_file_path = local_file_path;
		m_delegate = delegate;
		
		return upload();
	}
	
	public Boolean download_with_URL(URL serverURL, String target_file_path, Context delegate)
	{
		m_serverURL = serverURL;
		m_target_file_path = target_file_path;
		m_delegate = delegate;
		
		return download();
	}
	
	/**
	 * Both branches send the file as a chunked PUT to the same URL. The /data branch declares the
	 * length from is.available() and sets no content type. The other branch declares file.length()
	 * and labels the body binary/octet-stream.
	 */
	private Boolean upload()
	{
		Boolean bRet = true;
		InputStream is = null;
		HttpClient httpClient = null;
		
		try
		{
			// paths under /data (internal storage) are read as files too
			if (m_local_file_path.startsWith(File.separator + "data"))
			{
				is = new FileInputStream(m_local_file_path);
				
				InputStreamEntity fileEntity = new InputStreamEntity(is, is.available());
				fileEntity.setChunked(true);
				
				httpClient = new DefaultHttpClient();
				final HttpPut putRequest = new HttpPut(m_serverURL.toString());
				putRequest.setEntity(fileEntity);
				
				HttpResponse response = httpClient.execute (putRequest);
				// Integer division keeps only the hundreds digit: 201 / 100 = 2 gives true, while
				// 304 / 100 = 3 and 500 / 100 = 5 give false.
				bRet = response.getStatusLine().getStatusCode() / 100 == 2;
				System.out.println("file upload result: " + response.getStatusLine().toString());
				Log.d(Activity_Setting_Cloud_Ucloud.uCloudLogTitle,"file upload result: " + response.getStatusLine().toString());
				
				
				// close the connection manager
				httpClient.getConnectionManager().shutdown();
			}
			else
			{	
				File file = new File(m_local_file_path);
				is = new FileInputStream(file);
				
				InputStreamEntity fileEntity = new InputStreamEntity(is, file.length());
				fileEntity.setContentType("binary/octet-stream");
				fileEntity.setChunked(true);
				
				httpClient = new DefaultHttpClient();
				final HttpPut putRequest = new HttpPut(m_serverURL.toString());
				putRequest.setEntity(fileEntity);
				
				HttpResponse response = httpClient.execute (putRequest);
				bRet = response.getStatusLine().getStatusCode() / 100 == 2;
				System.out.println("file upload result: " + response.getStatusLine().toString());
				Log.d(Activity_Setting_Cloud_Ucloud.uCloudLogTitle,"file upload result: " + response.getStatusLine().toString());
				
				
				// close the connection manager
				httpClient.getConnectionManager().shutdown();
			}
		}
		catch(Exception e)
		{
			bRet = false;
			System.out.println("file upload error: " + StringUtils.defaultString(e.toString()));
			Log.d(Activity_Setting_Cloud_Ucloud.uCloudLogTitle,StringUtils.defaultString(e.getMessage()));
			e.printStackTrace();
		}
		finally
		{
			// Runs after success and after an exception alike, so the connection manager is shut
			// down and the file stream closed on every path; an IOException from close is
			// swallowed and cannot change bRet.
			if (httpClient != null) httpClient.getConnectionManager().shutdown();
			try { if (is != null) is.close(); } catch (IOException e) {}
		}
		
		return bRet;
	}
	
	/**
	 * Returns true only when the status is 200 and the whole body was written without an
	 * exception. For example, a 404 returns false without creating the file.
	 */
	private Boolean download()
	{
		Boolean bRet = true;
		HttpClient httpClient = new DefaultHttpClient();
		FileOutputStream out = null;
		
		try 
		{
			HttpGet getRequest = new HttpGet(m_serverURL.toString());
			HttpResponse response = httpClient.execute(getRequest);
			// Only a 200 response writes the target file. Any other status leaves the file
			// untouched and returns false.
			if (200 == response.getStatusLine().getStatusCode())
			{
				out = new FileOutputStream(m_target_file_path);
				// The cast assumes the client's response entity type; if the entity were of
				// another class, the ClassCastException is caught below and the method returns
				// false.
				BasicManagedEntity entity = (BasicManagedEntity)response.getEntity();
				InputStream is = entity.getContent();
	
				FlushedInputStream fis = new FlushedInputStream(is);
				byte[] buffer = new byte[1024];
				int bufferLength = 0;
				// read(byte[]) returns -1 at end of stream, which ends the loop; each pass writes
				// only the bufferLength bytes actually read.
				while ((bufferLength = fis.read(buffer)) > 0) 
				{
					out.write(buffer, 0, bufferLength);
				}
	
	
				// Closing the input stream will trigger connection release
				is.close();
				out.flush();
				out.close();
			}
			else bRet = false;
			
			Log.d(Activity_Setting_Cloud_Ucloud.uCloudLogTitle,"file download result: " + response.getStatusLine().toString());
		}
		catch (Exception e)
		{
			bRet = false;
			
			Log.d(Activity_Setting_Cloud_Ucloud.uCloudLogTitle, StringUtils.defaultString(e.getMessage()));
		}
		finally
		{
			// out is non-null only once the 200 branch has opened the target, so a non-200 answer
			// or a failed request never deletes a file that was already there.
			httpClient.getConnectionManager().shutdown();
			try { if (out != null) out.close(); } catch (IOException e) {}
			// a copy broken off leaves no partial file
			if (out != null && !bRet) new File(m_target_file_path).delete();
		}
		
		return bRet;
	}
	
	/**
	 * Overrides only skip(); reads pass straight through to the wrapped stream.
	 */
	static class FlushedInputStream extends FilterInputStream 
	{
		public FlushedInputStream(InputStream inputStream) 
		{
			super(inputStream);
		}
		
		@Override
		public long skip(long n) throws IOException 
		{
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) 
			{
				// The loop asks the wrapped stream for the remaining count. A zero answer does not
				// end it, because one byte is read to tell a stalled skip from end of stream.
				// Example: n = 10, skip returns 4, then 0, and read returns a byte: the total
				// becomes 5, and the loop continues.
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					int b = read();
					// A negative read means end of stream, so the returned total may be smaller
					// than n.
					if (b < 0) 
					{
						break;  // we reached EOF
					} 
					else 
					{
						bytesSkipped = 1;
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}
}
