/*
 * Lets the user browse the device folder tree, starting at the current recording folder, and move
 * the recording folder to an AutomaticCallRecorder subfolder of the folder being viewed. curr_path
 * is the folder on screen; getDirectorys refills list_folder with its sorted subfolders, and every
 * navigation step then tells the adapter to redraw. Confirming a choice writes the new save_path
 * preference right away and starts CopyDataTask. In the background, that task copies the
 * recordings listed in CALL_HISTORY and then the other files of the old folder, rewrites FILE_NAME
 * rows and deletes the sources. When it finishes, it writes save_path again, reverting to the old
 * folder if any copy failed.
 */
package com.ralnerio.callrecord.setting.folderselect;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnerio.callrecord.Activity_Main_V2;
import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;
import com.ralnerio.callrecord.common.dataaccess.DBHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Activity_Setting_FolderSelect extends ActionBarActivity implements AdapterView.OnItemClickListener {
	/**
	 * The activity itself, passed wherever a Context is needed: preferences, toasts, dialogs, the
	 * DB helper and the progress dialog.
	 */
	Context ctx = this;

    ListView list;
    FolderSelectAdapter folderSelectAdapter;
    List<File> list_folder = null;
    TextView txt_curr_path;
    TextView txt_save_path;
    /**
     * curr_path changes as the user navigates; save_path stays the recording folder read when the
     * screen opened and is only compared against.
     */
    String curr_path = "";
    String save_path = "";
	
    ProgressDialog progressDialog;
	SharedPreferences sharedPref;
    
    boolean res = false;
    
    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
		sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The theme has to be set before super.onCreate and setContentView so the inflated views
		// use it. A missing preference reads as 1 (light), 0 picks the dark theme, and any value
		// above 2 keeps the manifest theme.
		if(sharedPref.getInt("pref_app_theme",1) == 0) {
			setTheme(R.style.MyTheme);
		} else if(sharedPref.getInt("pref_app_theme",1) == 1 || sharedPref.getInt("pref_app_theme",1) == 2) {
			setTheme(R.style.MyTheme_Light);
		}
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        CommonUtil.setLocale(ctx);
        
        setContentView(R.layout.activity_setting_folderselect);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // From Lollipop on, toolbar elevation supplies the shadow, so the separate bottom-line
        // view is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	getSupportActionBar().setElevation(CommonUtil.dp2px(ctx, 5));
        	findViewById(R.id.toolbar_bootom_line).setVisibility(View.INVISIBLE);
		}

    	txt_curr_path = (TextView)findViewById(R.id.txt_curr_path); 
    	txt_save_path = (TextView)findViewById(R.id.txt_save_path);
    	
		initListView();

		// Go up to the parent folder
		Button btn_upfolder = (Button)findViewById(R.id.btn_upfolder);
		btn_upfolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getUpDirectory();
			}
		});
		
		// Use the app folder inside the current folder as the save path
		Button btn_selectfolder = (Button)findViewById(R.id.btn_selectfolder);
		btn_selectfolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The choice is always a fixed subfolder of the folder on screen: viewing
				// /sdcard/Music gives /sdcard/Music/AutomaticCallRecorder.
				File folder = new File(curr_path + File.separator + "AutomaticCallRecorder");
				try {
					// Canonical paths make "..", duplicate separators or symlinked routes to the
					// current save folder count as the same folder, so moving into itself is
					// refused.
					if(folder.getCanonicalPath().equals(new File(save_path).getCanonicalPath())) {
						Toast.makeText(ctx, CommonUtil.getRscString(ctx, R.string.setting_save_path_error_0) + "\n" + folder.getCanonicalPath(), Toast.LENGTH_LONG).show();
						return;
					}
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG).show();
					return;
				}
				
				// The target is created and checked for write access before the confirmation
				// dialog, so a failure stops here with no DB or file change.
				if(!folder.exists()) {
					if(!folder.mkdirs() || !folder.canWrite()) {
						Toast.makeText(ctx, CommonUtil.getRscString(ctx, R.string.setting_save_path_error_4), Toast.LENGTH_SHORT).show();
						return;
					}
				}
				
				CommonUtil.alertDialog(ctx, true, CommonUtil.getRscString(ctx, R.string.setting_save_path_title),
						CommonUtil.getRscString(ctx, R.string.setting_save_path_confirm).replaceAll("#s1", curr_path + File.separator + "AutomaticCallRecorder"),
						CommonUtil.getRscString(ctx, R.string.setting_select_folder_dialog_btn_ok), CommonUtil.getRscString(ctx, R.string.setting_select_folder_dialog_btn_cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// execute returns at once, so the new save_path is committed while
								// the copy is still running; onPostExecute later overwrites it,
								// keeping the old path if anything failed to copy.
								new CopyDataTask().execute(CommonUtil.getPath(ctx), curr_path + File.separator + "AutomaticCallRecorder");
								SharedPreferences.Editor edit = sharedPref.edit();
								edit.putString("save_path", (curr_path + File.separator + "AutomaticCallRecorder"));
								edit.commit();
							}
						},
						null);
			}
		});
    }

	@Override
	protected void onResume() {
		super.onResume();

		CommonUtil.activity_language_change(ctx, Activity_Main_V2.class);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
		// The home arrow behaves like Back, with the same slide-out animation; every other item
		// returns false.
		boolean res = false;

		switch (item.getItemId()) 
		{
			case android.R.id.home:
				onBackPressed();
				overridePendingTransition(R.anim.left_enter, R.anim.right_exit);
				res = super.onOptionsItemSelected(item);
				break;

			default:
				break;
		}

		return res;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		switch (keyCode) 
		{
			// There is no break, so control falls into default, which only breaks; the method then
			// returns the res field rather than true.
			case KeyEvent.KEYCODE_BACK :
				onBackPressed();
				overridePendingTransition(R.anim.left_enter, R.anim.right_exit);

			default:
				break;
		}

		return res;
	}
	
	
    /**
     * list_folder must exist before getDirectorys clears and fills it. Both paths start at the
     * stored recording folder, so the first listing shows its subfolders.
     */
    public void initListView() {
    	list_folder = new ArrayList<File>();
    	curr_path = CommonUtil.getPath(ctx);
    	save_path = CommonUtil.getPath(ctx);
    	txt_curr_path.setText(CommonUtil.getRscString(ctx, R.string.setting_save_path_curr_path).replaceAll("#s1", curr_path));
    	txt_save_path.setText(CommonUtil.getRscString(ctx, R.string.setting_save_path_save_path).replaceAll("#s1", save_path));

    	getDirectorys();

    	// Adapter
    	list = (ListView) findViewById(R.id.list);
    	folderSelectAdapter = new FolderSelectAdapter(ctx);
    	list.setAdapter(folderSelectAdapter);
    	list.setOnItemClickListener(this);
    }
    
    /**
     * listFiles returns null when curr_path is missing or unreadable, which leaves an empty list.
     * Arrays.sort orders the File objects by path name, and only directories are kept.
     */
    public void getDirectorys() {
    	txt_curr_path.setText(CommonUtil.getRscString(ctx, R.string.setting_save_path_curr_path).replaceAll("#s1", curr_path));
    	
    	File f = new File(curr_path);
    	File[] files = f.listFiles();
    	list_folder.clear();
    	if (files != null) {
    		Arrays.sort(files);
    		for (int i = 0; i < files.length; i++) {
    			if (files[i].isDirectory()) {
    				list_folder.add(files[i]);
    			}
    		}
    	}
    }
	
	/**
	 * getParentFile is null at the filesystem root, and there the user stays put and sees error_2.
	 */
	public void getUpDirectory() {
		File parent = new File(curr_path).getParentFile();
		if(parent != null) {
			curr_path = new File(curr_path).getParentFile().getAbsolutePath();
			getDirectorys();
			folderSelectAdapter.notifyDataSetChanged();
		} else {
			Toast.makeText(ctx, CommonUtil.getRscString(ctx, R.string.setting_save_path_error_2), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter's rows are list_folder itself, so the click position indexes the same list;
		// tapping a row descends into that folder.
		File f = list_folder.get(position);
		if (f != null) {
			curr_path = f.getAbsolutePath();
			getDirectorys();
			folderSelectAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Reads the outer list_folder directly, so it reflects whatever getDirectorys last built.
	 * getView inflates a fresh row each time instead of reusing convertView.
	 */
	class FolderSelectAdapter extends BaseAdapter {
		Context maincon;
		LayoutInflater inflater;

		public FolderSelectAdapter(Context context) {
			maincon = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return list_folder == null ? 0 : list_folder.size();
		}

		@Override
		public String getItem(int position) {
			return list_folder.get(position).getAbsolutePath();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public int getViewTypeCount(int position) {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = inflater.inflate(R.layout.activity_setting_folderselect_cell, parent, false);
			
			File file = list_folder.get(position);

			TextView txt_folder = (TextView)v.findViewById(R.id.txt_folder);
			txt_folder.setText(file.getName());
			
			return v;
		}
	
	}
	
	// Moves the recordings from the old folder to the new one
	public class CopyDataTask extends AsyncTask<String, Integer, Void> {
		/**
		 * old_path is set in doInBackground and read in onPostExecute to restore the preference.
		 * copy_failed is set by any failed copy in either loop.
		 */
		String old_path;
		boolean copy_failed = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// One dialog is kept across runs. Horizontal style lets onProgressUpdate drive it with
			// a max and a position.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(ctx);
			}

			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(CommonUtil.getRscString(ctx, R.string.setting_save_path_complete_oldfile_copy));
			progressDialog.show();

		}

		@Override
		protected Void doInBackground(String... params) {
			old_path = params[0];
			String new_path = params[1];
			
			DBHelper dbhelper = new DBHelper(ctx);
			SQLiteDatabase db = dbhelper.getWritableDatabase();

			File old_file = new File(old_path);
			File[] files = old_file.listFiles(new FileFilter() {
			    @Override
			    public boolean accept(File f) {
			        return f.isFile();
			    }
			});
			// A null listing becomes an empty array, so files.length stays usable in the progress
			// totals and loops below.
			if(files == null) files = new File[0];
			
			int db_file_cnt = 0;
			
			// This counts rows whose FILE_NAME does not already start with the new folder, that
			// is, recordings still to move. The count feeds only the progress maximum.
			String Sql = " SELECT COUNT(*) CNT FROM CALL_HISTORY WHERE FILE_NAME NOT LIKE ?||'%'";
			Cursor cursor = db.rawQuery(Sql, new String[]{new_path});
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				db_file_cnt = cursor.getInt(cursor.getColumnIndex("CNT"));
				cursor.moveToNext();
			}
			cursor.close();
			int cnt = 0;
			// Move the files registered in the DB and update their path by HISTORY_NO
			Sql = " SELECT * FROM CALL_HISTORY WHERE FILE_NAME NOT LIKE ?||'%'";
			cursor = db.rawQuery(Sql, new String[]{new_path});
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				// The maximum is old-folder files plus DB rows, and the single counter cnt runs
				// through both loops. Example: 3 rows and 5 files give a maximum of 8, and the
				// first update shows 0 because cnt is post-incremented.
				publishProgress(new Integer[]{files.length + db_file_cnt,cnt++});
				
				String history_no = cursor.getString(cursor.getColumnIndex("HISTORY_NO"));
				File db_file = new File(cursor.getString(cursor.getColumnIndex("FILE_NAME")));
				
				// The file keeps its name and moves into the new folder, wherever in the
				// filesystem the old file was.
				File new_file = new File(new_path + File.separator + db_file.getName());
				
				// only copy when the target does not exist yet
				if(!new_file.exists()) {
					// When the target name already exists, nothing happens for this row: it keeps
					// its old FILE_NAME and the source file is kept.
					FileInputStream inputStream = null;
					FileOutputStream outputStream = null;
					try {
						inputStream = new FileInputStream(db_file);
						outputStream = new FileOutputStream(new_file);

						FileChannel fc_in = inputStream.getChannel();
						FileChannel fc_out = outputStream.getChannel();

						long size = fc_in.size();
						fc_in.transferTo(0, size, fc_out);

						fc_out.close();
						fc_in.close();

						outputStream.close();
						inputStream.close();
						
						// The row is rewritten and the source deleted only after transferTo and
						// every close succeed; an exception jumps past both.
						db.execSQL("\tUPDATE CALL_HISTORY SET FILE_NAME=? WHERE HISTORY_NO=?\t",
                                new String[]{(new_path + File.separator + db_file.getName()), history_no});

						if(db_file.exists()) db_file.delete();
						
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						// copy_failed is raised only if the source still exists, so a row whose
						// recording is already gone does not stop the switch.
						if(db_file.exists()) copy_failed = true;
					} catch (IOException e) {
						e.printStackTrace();
						if(db_file.exists()) copy_failed = true;
					} finally {
						try { if(outputStream != null) outputStream.close(); } catch (IOException e) { e.printStackTrace(); }
						try { if(inputStream != null) inputStream.close(); } catch (IOException e) { e.printStackTrace(); }
					}

				}
				cursor.moveToNext();
			}
			cursor.close();
			
			File new_folder = new File(new_path);
			if(!new_folder.exists()) new_folder.mkdirs();
			
			// Move the remaining files of the old folder
			for (int i = 0; i < files.length; i++) {
				if(files[i].isFile()) {
					publishProgress(new Integer[]{files.length + db_file_cnt,cnt++});
					
					FileInputStream inputStream = null;
					FileOutputStream outputStream = null;
					try {
						File new_file = new File(new_path + File.separator + files[i].getName());
						
						// overwrite an existing target file
						if(new_file.exists()) new_file.delete();
						
						inputStream = new FileInputStream(files[i]);
						outputStream = new FileOutputStream(new_file);

						FileChannel fc_in = inputStream.getChannel();
						FileChannel fc_out = outputStream.getChannel();

						long size = fc_in.size();
						fc_in.transferTo(0, size, fc_out);

						fc_out.close();
						fc_in.close();

						outputStream.close();
						inputStream.close();
						
						// point records of this file name (path ending in /name) at the new path
						db.execSQL("\tUPDATE CALL_HISTORY SET FILE_NAME=? WHERE substr(FILE_NAME, -length(?)) = ?\t",
                                new String[]{(new_path + File.separator + files[i].getName()), File.separator + files[i].getName(), File.separator + files[i].getName()});
						
						// The source is removed only after the copy and the row update succeed.
						if(files[i].exists()) files[i].delete();
						
						System.out.println(files[i].getName());
						
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						// Unlike the DB loop, any failure here sets copy_failed, whether or not
						// the source still exists.
						copy_failed = true;
					} catch (IOException e) {
						e.printStackTrace();
						copy_failed = true;
					} finally {
						try { if(outputStream != null) outputStream.close(); } catch (IOException e) { e.printStackTrace(); }
						try { if(inputStream != null) inputStream.close(); } catch (IOException e) { e.printStackTrace(); }
					}
				}
			}

			// Lists the old folder again and deletes each plain file still in it whose full copy is in
			// the new folder; a file that failed to copy stays. Subfolders are kept, so the old
			// folder is removed only if nothing else remains.
			files = new File(old_path).listFiles(new FileFilter() {
			    @Override
			    public boolean accept(File f) {
			        return f.isFile();
			    }
			});
			if(files == null) files = new File[0];
			for (int i = 0; i < files.length; i++) {
				File copy = new File(new_path + File.separator + files[i].getName());
				// Deletion requires a same-sized file in the new folder. Example: old a.amr of
				// 1000 bytes with a 1000-byte copy is deleted, while a 0-byte copy from a failed
				// transfer keeps it.
				if(files[i].exists() && copy.isFile() && copy.length() == files[i].length()) files[i].delete();
			}
			// remove the old folder once it is empty
			if(new File(old_path).list() != null && new File(old_path).list().length == 0) new File(old_path).delete();
			
			db.close();

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// values[0] is the total and values[1] the count so far, both set by publishProgress
			// in doInBackground.
			progressDialog.setMax(values[0]);
			progressDialog.setProgress(values[1]);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			progressDialog.dismiss();

			// store the new save path, or keep the old one when a recording could not be moved
			SharedPreferences.Editor edit = sharedPref.edit();
			// Failure writes old_path back over the new path the click handler already committed,
			// so recording keeps using the folder that still holds the files.
			edit.putString("save_path", copy_failed ? old_path : (curr_path + File.separator + "AutomaticCallRecorder"));
			edit.commit();
			
			CommonUtil.controlNomediaFile("create", ctx);
			
			CommonUtil.alertDialog(ctx, false, CommonUtil.getRscString(ctx, R.string.setting_save_path_title),
					CommonUtil.getRscString(ctx, copy_failed ? R.string.setting_save_path_error_5 : R.string.setting_save_path_complete_msg),
					CommonUtil.getRscString(ctx, R.string.setting_save_path_complete_btn_ok),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Pressing OK leaves the screen the same way the Back key does.
					onBackPressed();
				}
			});
		}
	}
}
