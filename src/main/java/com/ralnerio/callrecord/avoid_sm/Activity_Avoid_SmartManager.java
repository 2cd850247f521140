/*
 * Finishes at once in onCreate without setting any layout, so starting it shows nothing.
 */
package com.ralnerio.callrecord.avoid_sm;

import android.app.Activity;
import android.os.Bundle;

public class Activity_Avoid_SmartManager extends Activity{
	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
				
		finish();
	}
}
