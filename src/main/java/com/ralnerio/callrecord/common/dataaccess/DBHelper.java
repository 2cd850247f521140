/*
 * Creates and migrates the app's SQLite database of call recordings through Android's
 * SQLiteOpenHelper. The framework calls onCreate once for a new file and onUpgrade when the stored
 * version is below the one passed to the constructor. onCreate writes the whole schema directly:
 * call history rows, their per-call split rows, ignore and folder tables, marks, cloud uploads, a
 * _TMP twin of each, and one default folder row. onUpgrade replays numbered steps, each gated by
 * oldVersion, and backfills data from the recording files on disk and from the contacts provider.
 * Both paths use the Context kept in ctx, for a string resource, for default SharedPreferences
 * values some steps reset, and for the ContentResolver.
 */
package com.ralnerio.callrecord.common.dataaccess;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.ralnerio.callrecord.R;
import com.ralnerio.callrecord.common.CommonUtil;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class DBHelper extends SQLiteOpenHelper {

	/**
	 * Context from the constructor. onCreate reads a localized folder name through it, and
	 * onUpgrade uses it for default SharedPreferences and the contacts ContentResolver, so it must
	 * be set before the framework opens the database.
	 */
	Context ctx = null;
	
	public DBHelper(Context context) {
		// File name and schema version 34. Raising the version makes the framework call onUpgrade
		// with the stored number, so a new migration step must test oldVersion against the version
		// just below the new one.
		super(context, "callrecord.db", null, 34);
		this.ctx = context;
	}

	/**
	 * Runs only when the database file has no schema yet. It builds every table, index and default
	 * row in one pass, and the framework then records version 34 without calling onUpgrade.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		System.out.println("DB CREATE");
		
		// One buffer is reused for every CREATE statement, and setLength(0) before each table
		// clears the previous text so two statements never run together.
		StringBuffer sbf = new StringBuffer();

		// Main history table, one row per recording. The version 28 step shows that CALL_TYPE,
		// PHONE_NUMBER and CONTACTS_NAME may hold several newline-separated values in one row,
		// which CALL_HISTORY_SPLIT breaks out.
		sbf.append("	CREATE  TABLE CALL_HISTORY (	");
		sbf.append("	HISTORY_NO INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL  UNIQUE ,	");
		sbf.append("	CALL_TYPE VARCHAR,	");
		sbf.append("	AUDIO_SOURCE INTEGER,	");
		sbf.append("	SAMPLING_RATE VARCHAR,	");
		sbf.append("	PHONE_NUMBER VARCHAR,	");
		sbf.append("	CONTACTS_NAME VARCHAR,	");
		sbf.append("	CALL_LENGTH INTEGER,	");
		sbf.append("	FILE_SIZE VARCHAR,	");
		sbf.append("	FILE_NAME VARCHAR,	");
		sbf.append("	FILE_NAME_ORIGINAL VARCHAR,	");
		sbf.append("	LISTEN_YN VARCHAR,	");
		sbf.append("	LISTEN_COUNT INTEGER DEFAULT 0,	");
		sbf.append("	MEMO VARCHAR,	");
		sbf.append("	STAR_YN VARCHAR,	");
		sbf.append("	IMPORTANT_YN VARCHAR,	");
		sbf.append("	IMPORTANT_FOLDER_NO INTEGER,	");
		sbf.append("	REG_DATE VARCHAR	");
		sbf.append("	)	");
		
		db.execSQL(sbf.toString());
		// These index names match those added by the upgrade steps for oldVersion 17, 30 and 31,
		// so fresh and upgraded databases end with the same set.
		db.execSQL("create index idx_phone_number ON CALL_HISTORY (PHONE_NUMBER)");
		db.execSQL("create index idx_contacts_name ON CALL_HISTORY (CONTACTS_NAME)");
		db.execSQL("create index idx_memo ON CALL_HISTORY (MEMO)");
		db.execSQL("create index idx_reg_date ON CALL_HISTORY (REG_DATE)");
		db.execSQL("create index idx_important_yn ON CALL_HISTORY (IMPORTANT_YN)");
		
		sbf.setLength(0);
		// Holds one row per value of a merged history row: CALL_HISTORY_NO carries the HISTORY_NO,
		// and CALL_SEQ numbers the entries from 1.
		sbf.append("	CREATE  TABLE CALL_HISTORY_SPLIT (	");
		sbf.append("	SPLIT_NO INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL  UNIQUE ,	");
		sbf.append("	CALL_HISTORY_NO INTEGER,	");
		sbf.append("	CALL_SEQ INTEGER,	");
		sbf.append("	CALL_TYPE VARCHAR,	");
		sbf.append("	PHONE_NUMBER VARCHAR,	");
		sbf.append("	CONTACT_NAME VARCHAR	");
		sbf.append("	)	");
		
		db.execSQL(sbf.toString());
		db.execSQL("create index idx_split_phone_number ON CALL_HISTORY_SPLIT (PHONE_NUMBER)");
		db.execSQL("create index idx_split_contact_name ON CALL_HISTORY_SPLIT (CONTACT_NAME)");
		db.execSQL("create index idx_split_call_history_no ON CALL_HISTORY_SPLIT (CALL_HISTORY_NO)");
		
		sbf.setLength(0);
		sbf.append("	CREATE  TABLE IGNORE_PERSON (	");
		// This key has no AUTOINCREMENT, unlike the history tables, so SQLite may hand out the
		// number of a deleted top row again.
		sbf.append("	IGNORE_NO INTEGER PRIMARY KEY NOT NULL  UNIQUE ,	");
		sbf.append("	CONTACT_NAME VARCHAR,	");
		sbf.append("	CONTACT_PHONE_NUMBER VARCHAR,	");
		sbf.append("	REG_DATE VARCHAR	");
		sbf.append("	)	");
		
		db.execSQL(sbf.toString());
		
		sbf.setLength(0);
		// Folder numbers are not generated by SQLite here, so the insert below computes the next
		// number itself.
		sbf.append("	CREATE  TABLE IMPORTANT_FOLDER (	");
		sbf.append("	IMPORTANT_FOLDER_NO INTEGER PRIMARY KEY NOT NULL  UNIQUE ,	");
		sbf.append("	IMPORTANT_FOLDER_TYPE VARCHAR,	");
		sbf.append("	IMPORTANT_FOLDER_NAME VARCHAR,	");
		sbf.append("	IMPORTANT_FOLDER_COLOR VARCHAR,	");
		sbf.append("	SEQ INTEGER	");
		sbf.append("	)	");
		
		db.execSQL(sbf.toString());

		sbf.setLength(0);
		// SELECTED_CONTACT_TYPE says whether CONTACT_ID or CONTACT_PHONE_NUMBER identifies the
		// folder member. The version 20 step turns rows of the first kind into rows of the second.
		sbf.append("	CREATE  TABLE IMPORTANT_FOLDER_SELECTED_NUMBER (	");
		sbf.append("	IDX INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL  UNIQUE ,	");
		sbf.append("	IMPORTANT_FOLDER_NO INTEGER,	");
		sbf.append("	SELECTED_CONTACT_TYPE VARCHAR DEFAULT 'CONTACT_ID',	");	//CONTACT_ID, CONTACT_PHONE_NUMBER
		sbf.append("	CONTACT_ID VARCHAR,	");
		sbf.append("	CONTACT_PHONE_NUMBER VARCHAR,	");
		sbf.append("	CONTACT_NAME VARCHAR	");
		sbf.append("	)	");
		
		db.execSQL(sbf.toString());

		//기본 중요 폴더 추가
		int max_idx = 1;
		
		// On the empty new table MAX is NULL, IFNULL turns it into 0, and the query returns 1. An
		// aggregate without GROUP BY gives exactly one row, so the loop reads it once and breaks.
		Cursor cursor = db.rawQuery("	SELECT IFNULL(MAX(IMPORTANT_FOLDER_NO), 0)+1 AS MAX_IDX FROM IMPORTANT_FOLDER	", null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			
			max_idx = cursor.getInt(cursor.getColumnIndex("MAX_IDX"));
			
			break;
		}
		cursor.close();
		
		// The default folder gets number max_idx (1 here), type manual, a localized name from
		// resources, colour yellow and SEQ 1.
		Object[] args = {
				max_idx,
				"manual",
				CommonUtil.getRscString(ctx, R.string.history_importantfolder_noname),
				"yellow",
				1
		};
		
		db.execSQL("	INSERT INTO IMPORTANT_FOLDER (IMPORTANT_FOLDER_NO, IMPORTANT_FOLDER_TYPE, IMPORTANT_FOLDER_NAME, IMPORTANT_FOLDER_COLOR, SEQ)VALUES(?, ?, ?, ?, ?)	", args);
		
		//중요한것 마크와 메모 테이블 생성
		sbf.setLength(0);
		// Marks inside a recording, tied to a history row by HISTORY_NO, with a position and a
		// memo each.
		sbf.append("	CREATE  TABLE CALL_HISTORY_MARK_IMPORTANT (	");
		sbf.append("	MARK_NO INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL  UNIQUE ,	");
		sbf.append("	HISTORY_NO INTEGER,	");
		sbf.append("	MARK_POSITION INTEGER,	");
		sbf.append("	MEMO VARCHAR,	");
		sbf.append("	REG_DATE VARCHAR	");
		sbf.append("	)	");
		
		db.execSQL(sbf.toString());
		

		sbf.setLength(0);
		// Rows pair a SERVER_TYPE with a FILE_NAME.
		sbf.append("	CREATE  TABLE CLOUD_UPLOAD_HISTORY (	");
		sbf.append("	IDX INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL  UNIQUE ,	");
		sbf.append("	SERVER_TYPE VARCHAR,	");
		sbf.append("	FILE_NAME VARCHAR	");
		sbf.append("	)	");
		
		db.execSQL(sbf.toString());
		
		
		sbf.setLength(0);
		// Each _TMP table repeats the columns of the table with the same base name. The one
		// exception is CALL_HISTORY_TMP, which has no FILE_NAME_ORIGINAL.
		sbf.append("	CREATE  TABLE CALL_HISTORY_TMP (	");
		sbf.append("	HISTORY_NO INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL  UNIQUE ,	");
		sbf.append("	CALL_TYPE VARCHAR,	");
		sbf.append("	AUDIO_SOURCE INTEGER,	");
		sbf.append("	SAMPLING_RATE VARCHAR,	");
		sbf.append("	PHONE_NUMBER VARCHAR,	");
		sbf.append("	CONTACTS_NAME VARCHAR,	");
		sbf.append("	CALL_LENGTH INTEGER,	");
		sbf.append("	FILE_SIZE VARCHAR,	");
		sbf.append("	FILE_NAME VARCHAR,	");
		sbf.append("	LISTEN_YN VARCHAR,	");
		sbf.append("	LISTEN_COUNT INTEGER DEFAULT 0,	");
		sbf.append("	MEMO VARCHAR,	");
		sbf.append("	STAR_YN VARCHAR,	");
		sbf.append("	IMPORTANT_YN VARCHAR,	");
		sbf.append("	IMPORTANT_FOLDER_NO INTEGER,	");
		sbf.append("	REG_DATE VARCHAR	");
		sbf.append("	)	");
		
		db.execSQL(sbf.toString());
		
		
		sbf.setLength(0);
		sbf.append("	CREATE  TABLE CALL_HISTORY_SPLIT_TMP (	");
		sbf.append("	SPLIT_NO INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL  UNIQUE ,	");
		sbf.append("	CALL_HISTORY_NO INTEGER,	");
		sbf.append("	CALL_SEQ INTEGER,	");
		sbf.append("	CALL_TYPE VARCHAR,	");
		sbf.append("	PHONE_NUMBER VARCHAR,	");
		sbf.append("	CONTACT_NAME VARCHAR	");
		sbf.append("	)	");
		
		db.execSQL(sbf.toString());
		
		
		sbf.setLength(0);
		sbf.append("	CREATE  TABLE IGNORE_PERSON_TMP (	");
		sbf.append("	IGNORE_NO INTEGER PRIMARY KEY NOT NULL  UNIQUE ,	");
		sbf.append("	CONTACT_NAME VARCHAR,	");
		sbf.append("	CONTACT_PHONE_NUMBER VARCHAR,	");
		sbf.append("	REG_DATE VARCHAR	");
		sbf.append("	)	");
		
		db.execSQL(sbf.toString());
		
		
		sbf.setLength(0);
		sbf.append("	CREATE  TABLE IMPORTANT_FOLDER_TMP (	");
		sbf.append("	IMPORTANT_FOLDER_NO INTEGER PRIMARY KEY NOT NULL  UNIQUE ,	");
		sbf.append("	IMPORTANT_FOLDER_TYPE VARCHAR,	");
		sbf.append("	IMPORTANT_FOLDER_NAME VARCHAR,	");
		sbf.append("	IMPORTANT_FOLDER_COLOR VARCHAR,	");
		sbf.append("	SEQ INTEGER	");
		sbf.append("	)	");
		
		db.execSQL(sbf.toString());
		

		sbf.setLength(0);
		sbf.append("	CREATE  TABLE IMPORTANT_FOLDER_SELECTED_NUMBER_TMP (	");
		sbf.append("	IDX INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL  UNIQUE ,	");
		sbf.append("	IMPORTANT_FOLDER_NO INTEGER,	");
		sbf.append("	SELECTED_CONTACT_TYPE VARCHAR DEFAULT 'CONTACT_ID',	");	//CONTACT_ID, CONTACT_PHONE_NUMBER
		sbf.append("	CONTACT_ID VARCHAR,	");
		sbf.append("	CONTACT_PHONE_NUMBER VARCHAR,	");
		sbf.append("	CONTACT_NAME VARCHAR	");
		sbf.append("	)	");
		
		db.execSQL(sbf.toString());
		
		
		sbf.setLength(0);
		sbf.append("	CREATE  TABLE CALL_HISTORY_MARK_IMPORTANT_TMP (	");
		sbf.append("	MARK_NO INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL  UNIQUE ,	");
		sbf.append("	HISTORY_NO INTEGER,	");
		sbf.append("	MARK_POSITION INTEGER,	");
		sbf.append("	MEMO VARCHAR,	");
		sbf.append("	REG_DATE VARCHAR	");
		sbf.append("	)	");
		
		db.execSQL(sbf.toString());
		

		sbf.setLength(0);
		sbf.append("	CREATE  TABLE CLOUD_UPLOAD_HISTORY_TMP (	");
		sbf.append("	IDX INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL  UNIQUE ,	");
		sbf.append("	SERVER_TYPE VARCHAR,	");
		sbf.append("	FILE_NAME VARCHAR	");
		sbf.append("	)	");
		
		db.execSQL(sbf.toString());

    }

    /**
     * Called with the stored version and 34. Every block whose threshold is at or above oldVersion
     * runs, in file order, inside the transaction SQLiteOpenHelper already holds.
     */
    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	
    	System.out.println("DB UPGRADE oldVersion=" + oldVersion + " newVersion=" + newVersion);
    	
    	// The blocks are not exclusive, so an upgrade from version 2 runs every one of them. Later
    	// steps rely on tables and columns made by earlier ones.
    	if(oldVersion <= 2) {
    		db.execSQL("	ALTER TABLE 'CALL_HISTORY' ADD COLUMN 'MEMO' VARCHAR DEFAULT ''	");
    	}
    	
    	if(oldVersion <= 3) {
    		// Existing rows take the column defaults, 4 and 'N'.
    		db.execSQL("	ALTER TABLE 'CALL_HISTORY' ADD COLUMN 'AUDIO_SOURCE' INTEGER DEFAULT 4	");
    		db.execSQL("	ALTER TABLE 'CALL_HISTORY' ADD COLUMN 'LISTEN_YN' VARCHAR DEFAULT 'N'	");
    	}
    	
    	if(oldVersion <= 4) {
    		
    		// Resets the theme preference to 1 for databases from version 4 or earlier.
    		if(this.ctx != null){
    			SharedPreferences sharedPref  = PreferenceManager.getDefaultSharedPreferences(ctx);
    	        SharedPreferences.Editor edit = sharedPref.edit();
    					
    			edit.putInt("pref_app_theme",1);

    			edit.commit();
    		}
    		
    		// Backfills FILE_SIZE by treating each FILE_NAME as a filesystem path. It stores the
    		// file's length in bytes, or 0 when the file is gone, so a 2048-byte recording gets
    		// 2048.
    		Cursor cursor = db.rawQuery("	SELECT HISTORY_NO, FILE_NAME FROM CALL_HISTORY	", null);
    		String HISTORY_NO = "";
    		String FILE_NAME = "";
    		
    		cursor.moveToFirst();
    		while(!cursor.isAfterLast()) {
    			
    			// HISTORY_NO is read as text and bound back as the key of the UPDATE.
    			HISTORY_NO = cursor.getString(cursor.getColumnIndex("HISTORY_NO")).toLowerCase();
    			FILE_NAME = cursor.getString(cursor.getColumnIndex("FILE_NAME"));
    			
    			File file = new File(FILE_NAME);
    			
    			if(file.exists()) {
    				
    				db.execSQL("	UPDATE CALL_HISTORY SET FILE_SIZE=? WHERE HISTORY_NO=?	", new Object[] {file.length(), HISTORY_NO});
    				
    			} else {
    				
    				db.execSQL("	UPDATE CALL_HISTORY SET FILE_SIZE=? WHERE HISTORY_NO=?	", new Object[] {0, HISTORY_NO});
    			}
    			
    			cursor.moveToNext();
    		}
    		cursor.close();
    	}
    	
    	if(oldVersion <= 5) {
    		// Every existing row gets the default '8Khz' as its SAMPLING_RATE.
    		db.execSQL("	ALTER TABLE 'CALL_HISTORY' ADD COLUMN 'SAMPLING_RATE' VARCHAR DEFAULT '8Khz'	");
    	}
    	
    	if(oldVersion <= 9) {

    		db.execSQL("	ALTER TABLE 'CALL_HISTORY' ADD COLUMN 'IMPORTANT_FOLDER_NO' INTEGER DEFAULT '0'	");
    		
    		StringBuffer sbf = new StringBuffer();
    		
    		// Databases this old have no folder table, so it is created with the same columns as
    		// in onCreate.
    		sbf.append("	CREATE TABLE IMPORTANT_FOLDER (	");
    		sbf.append("	IMPORTANT_FOLDER_NO INTEGER PRIMARY KEY NOT NULL  UNIQUE ,	");
    		sbf.append("	IMPORTANT_FOLDER_TYPE VARCHAR,	");
    		sbf.append("	IMPORTANT_FOLDER_NAME VARCHAR,	");
    		sbf.append("	IMPORTANT_FOLDER_COLOR VARCHAR,	");
    		sbf.append("	SEQ INTEGER	");
    		sbf.append("	)	");
    		
    		db.execSQL(sbf.toString());

    		//기본 중요 폴더 추가
    		int max_idx = 1;
    		
    		// As in onCreate: the table was just created, so max_idx becomes 1.
    		Cursor cursor = db.rawQuery("	SELECT IFNULL(MAX(IMPORTANT_FOLDER_NO), 0)+1 AS MAX_IDX FROM IMPORTANT_FOLDER	", null);
    		cursor.moveToFirst();
    		while(!cursor.isAfterLast()) {
    			
    			max_idx = cursor.getInt(cursor.getColumnIndex("MAX_IDX"));
    			
    			break;
    		}
    		cursor.close();
    		
    		Object[] args = {
    				max_idx,
    				"manual",
    				CommonUtil.getRscString(ctx, R.string.history_importantfolder_noname),
    				"yellow",
    				"1"
    		};
    		
    		db.execSQL("	INSERT INTO IMPORTANT_FOLDER (IMPORTANT_FOLDER_NO, IMPORTANT_FOLDER_TYPE, IMPORTANT_FOLDER_NAME, IMPORTANT_FOLDER_COLOR, SEQ)VALUES(?, ?, ?, ?, ?)	", args);

    		sbf.setLength(0);
    		// This first form lacks SELECTED_CONTACT_TYPE and CONTACT_PHONE_NUMBER. Steps 10 and
    		// 11 add them, and step 19 checks each column again.
    		sbf.append("	CREATE TABLE IMPORTANT_FOLDER_SELECTED_NUMBER (	");
    		sbf.append("	IDX INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL  UNIQUE ,	");
    		sbf.append("	IMPORTANT_FOLDER_NO INTEGER,	");
    		sbf.append("	CONTACT_ID VARCHAR,	");
    		sbf.append("	CONTACT_NAME VARCHAR	");
    		sbf.append("	)	");
    		
    		db.execSQL(sbf.toString());
    		
    		String phone_number = "";

    		// Moves each phone number that has any row with IMPORTANT_YN='Y' into the default
    		// folder. The UPDATE matches on PHONE_NUMBER alone, so every row of that number gets
    		// max_idx, whatever its own IMPORTANT_YN.
    		Cursor cursor_history = db.rawQuery(" SELECT DISTINCT(PHONE_NUMBER) PHONE_NUMBER FROM CALL_HISTORY WHERE IMPORTANT_YN='Y' ", null);
        	cursor_history.moveToFirst();
        	while(!cursor_history.isAfterLast()) {
        		
        		phone_number = cursor_history.getString(cursor_history.getColumnIndex("PHONE_NUMBER"));
        		
        		db.execSQL("	UPDATE CALL_HISTORY SET IMPORTANT_FOLDER_NO=? WHERE PHONE_NUMBER=?	", new Object[] {max_idx, phone_number});
        		
    			cursor_history.moveToNext();
        	}
    		cursor_history.close();
    	}
    	
    	if(oldVersion <= 10) {
    		db.execSQL("	ALTER TABLE 'IMPORTANT_FOLDER_SELECTED_NUMBER' ADD COLUMN 'CONTACT_PHONE_NUMBER' VARCHAR DEFAULT ''	");
    	}
    	
    	if(oldVersion <= 11) {
    		db.execSQL("	ALTER TABLE 'IMPORTANT_FOLDER_SELECTED_NUMBER' ADD COLUMN 'SELECTED_CONTACT_TYPE' VARCHAR DEFAULT 'CONTACT_ID'	");	//CONTACT_ID, CONTACT_PHONE_NUMBER
    	}
    	
    	if(oldVersion <= 12) {
    		// Old rows get 0 from the column default, then rows already listened to are set to 1.
    		db.execSQL("	ALTER TABLE 'CALL_HISTORY' ADD COLUMN 'LISTEN_COUNT' INTEGER DEFAULT 0	");
    		db.execSQL("	UPDATE CALL_HISTORY SET LISTEN_COUNT='1' WHERE LISTEN_YN='Y'	");
    	}
    	
    	if(oldVersion <= 13) {

    		StringBuffer sbf = new StringBuffer();
    		sbf.setLength(0);
    		// Created without REG_DATE; the check that runs on every upgrade below adds it.
    		sbf.append("	CREATE  TABLE CALL_HISTORY_MARK_IMPORTANT (	");
    		sbf.append("	MARK_NO INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL  UNIQUE ,	");
    		sbf.append("	HISTORY_NO INTEGER,	");
    		sbf.append("	MARK_POSITION INTEGER,	");
    		sbf.append("	MEMO VARCHAR	");
    		sbf.append("	)	");
    		
    		db.execSQL(sbf.toString());
    		
    		// LISTEN_COUNT values that are NULL or the text 'null' or 'NULL' are rebuilt from
    		// LISTEN_YN: Y gives 1 and N gives 0. Rows with any other LISTEN_YN keep their value.
    		db.execSQL("	UPDATE CALL_HISTORY SET LISTEN_COUNT='1' WHERE LISTEN_YN='Y' AND (LISTEN_COUNT IS NULL OR LISTEN_COUNT='null' OR LISTEN_COUNT='NULL')	");
    		db.execSQL("	UPDATE CALL_HISTORY SET LISTEN_COUNT='0' WHERE LISTEN_YN='N' AND (LISTEN_COUNT IS NULL OR LISTEN_COUNT='null' OR LISTEN_COUNT='NULL')	");
    	}
    	
    	if(oldVersion <= 15) {
    		
    		StringBuffer sbf = new StringBuffer();

    		// Same layout as in onCreate.
    		sbf.append("	CREATE  TABLE CLOUD_UPLOAD_HISTORY (	");
    		sbf.append("	IDX INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL  UNIQUE ,	");
    		sbf.append("	SERVER_TYPE VARCHAR,	");
    		sbf.append("	FILE_NAME VARCHAR	");
    		sbf.append("	)	");
    		
    		db.execSQL(sbf.toString());
    	}
    	
    	// Not gated by a version, so every upgrade writes threanRun as false.
    	SharedPreferences sharedPref  = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = sharedPref.edit();
		
        edit.putBoolean("threanRun",false);

        edit.commit();

        
    	// Also runs on every upgrade. The column list of CALL_HISTORY_MARK_IMPORTANT tells whether
    	// REG_DATE exists, and getColumnNames works even when the table has no rows. The column is
    	// missing when the table came from the version 13 step.
    	Cursor cursor_add_regdate = db.rawQuery(" SELECT * FROM CALL_HISTORY_MARK_IMPORTANT ", null);
    	String[] cols = cursor_add_regdate.getColumnNames();
    	boolean isexist = false;
    	for(int i=0; i<cols.length; i++) {
    		
    		if(cols[i].equals("REG_DATE")) {
    			isexist = true;
    			break;
    		}
    	}
    	cursor_add_regdate.close();
    	
    	if(!isexist) {
    		// Existing marks all get the same fixed literal as their REG_DATE.
    		db.execSQL("	ALTER TABLE 'CALL_HISTORY_MARK_IMPORTANT' ADD COLUMN 'REG_DATE' VARCHAR DEFAULT '2013.09.17 10:52:00'	");
    	}
    	
    	if(oldVersion <= 17) {
    		db.execSQL("create index idx_phone_number ON CALL_HISTORY (PHONE_NUMBER)");
    		db.execSQL("create index idx_contacts_name ON CALL_HISTORY (CONTACTS_NAME)");
    		db.execSQL("create index idx_memo ON CALL_HISTORY (MEMO)");
    	}
    	
    	if(oldVersion <= 18) {

    		StringBuffer sbf = new StringBuffer();
    		// Same layout as in onCreate.
    		sbf.append("	CREATE  TABLE IGNORE_PERSON (	");
    		sbf.append("	IGNORE_NO INTEGER PRIMARY KEY NOT NULL  UNIQUE ,	");
    		sbf.append("	CONTACT_NAME VARCHAR,	");
    		sbf.append("	CONTACT_PHONE_NUMBER VARCHAR,	");
    		sbf.append("	REG_DATE VARCHAR	");
    		sbf.append("	)	");
    		
    		db.execSQL(sbf.toString());
    	}
    	
    	if(oldVersion <= 19) {
    		
    		// The condition 1!=1 returns no rows, but the cursor still lists the table's columns.
    		// getColumnIndex therefore returns -1 exactly for a missing column, and each missing
    		// one is added, whichever earlier steps ran.
    		Cursor cursor = db.rawQuery("	SELECT * FROM IMPORTANT_FOLDER_SELECTED_NUMBER where 1!=1	", null);

    		if(cursor.getColumnIndex("SELECTED_CONTACT_TYPE") == -1) {
    			db.execSQL("	ALTER TABLE 'IMPORTANT_FOLDER_SELECTED_NUMBER' ADD COLUMN 'SELECTED_CONTACT_TYPE' VARCHAR DEFAULT 'CONTACT_ID'	");	//CONTACT_ID, CONTACT_PHONE_NUMBER
    		}
    		if(cursor.getColumnIndex("CONTACT_ID") == -1) {
    			db.execSQL("	ALTER TABLE 'IMPORTANT_FOLDER_SELECTED_NUMBER' ADD COLUMN 'CONTACT_ID' VARCHAR DEFAULT ''	");
    		}
    		if(cursor.getColumnIndex("CONTACT_PHONE_NUMBER") == -1) {
    			db.execSQL("	ALTER TABLE 'IMPORTANT_FOLDER_SELECTED_NUMBER' ADD COLUMN 'CONTACT_PHONE_NUMBER' VARCHAR DEFAULT ''	");
    		}
    		if(cursor.getColumnIndex("CONTACT_NAME") == -1) {
    			db.execSQL("	ALTER TABLE 'IMPORTANT_FOLDER_SELECTED_NUMBER' ADD COLUMN 'CONTACT_NAME' VARCHAR DEFAULT ''	");
    		}
    		cursor.close();
    	}
    	
    	if(oldVersion <= 20) {
    		// Turns membership by contact id into membership by phone number. Each phone of the
    		// contact in the contacts provider becomes a new CONTACT_PHONE_NUMBER row in the same
    		// folder, carrying the contact's display name, and empty numbers are skipped. A
    		// contact with two numbers yields two new rows.
    		Cursor cursor_number = db.rawQuery("	SELECT * FROM IMPORTANT_FOLDER_SELECTED_NUMBER WHERE SELECTED_CONTACT_TYPE='CONTACT_ID'	", null);
    		
    		cursor_number.moveToFirst();
			while(!cursor_number.isAfterLast()) {
				
				// Selecting on Phone.CONTACT_ID returns one row per phone number stored for that
				// contact.
				Cursor cursor_contact = ctx.getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + "=" + cursor_number.getString(cursor_number.getColumnIndex("CONTACT_ID")), null, null);
				cursor_contact.moveToFirst();
				while(!cursor_contact.isAfterLast()) {
					
					String contact_name = cursor_contact.getString(cursor_contact.getColumnIndex(Phone.DISPLAY_NAME));
					String phone_number = cursor_contact.getString(cursor_contact.getColumnIndex(Phone.NUMBER));
					
					if(!StringUtils.isEmpty(phone_number)) {
						
						db.execSQL("	INSERT INTO IMPORTANT_FOLDER_SELECTED_NUMBER (IMPORTANT_FOLDER_NO, SELECTED_CONTACT_TYPE, CONTACT_ID, CONTACT_PHONE_NUMBER, CONTACT_NAME)VALUES(?, ?, ?, ?, ?)	", new Object[] {
								cursor_number.getString(cursor_number.getColumnIndex("IMPORTANT_FOLDER_NO")),
								"CONTACT_PHONE_NUMBER", 
								"",
								phone_number,
								contact_name
						});
					}
					cursor_contact.moveToNext();
				}
				cursor_contact.close();

				cursor_number.moveToNext();
			}
    		
			// Afterwards every CONTACT_ID row is deleted. The new rows have type
			// CONTACT_PHONE_NUMBER, so the delete leaves them in place.
			cursor_number.moveToFirst();
			while(!cursor_number.isAfterLast()) {

				db.execSQL("	DELETE FROM IMPORTANT_FOLDER_SELECTED_NUMBER WHERE SELECTED_CONTACT_TYPE='CONTACT_ID'	");
				
				cursor_number.moveToNext();
			}
    		cursor_number.close();
    	}
    	
    	if(oldVersion <= 22) {
    		
    		Cursor cursor = db.rawQuery("	SELECT * FROM IGNORE_PERSON	", null);
    		
    		cursor.moveToFirst();
    		while(!cursor.isAfterLast()) {
    			
    			cursor.moveToNext();
    		}
    		cursor.close();
    		
    		// Written for every database from version 22 or earlier, replacing any stored choice.
    		SharedPreferences def_sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
    		SharedPreferences.Editor def_edit = def_sharedPref.edit();
    		
			def_edit.putInt("pref_ignore_type", 2);	//0:수신통화, 1:발신통화, 2:전체통화

			def_edit.commit();
    	}
    	
    	if(oldVersion <= 23) {

    		StringBuffer sbf = new StringBuffer();
    		// This CALL_HISTORY_TMP lacks STAR_YN, which the version 27 step adds after
    		// CALL_HISTORY gets it at 26.
    		sbf.append("	CREATE  TABLE CALL_HISTORY_TMP (	");
    		sbf.append("	HISTORY_NO INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL  UNIQUE ,	");
    		sbf.append("	CALL_TYPE VARCHAR,	");
    		sbf.append("	AUDIO_SOURCE INTEGER,	");
    		sbf.append("	SAMPLING_RATE VARCHAR,	");
    		sbf.append("	PHONE_NUMBER VARCHAR,	");
    		sbf.append("	CONTACTS_NAME VARCHAR,	");
    		sbf.append("	CALL_LENGTH INTEGER,	");
    		sbf.append("	FILE_SIZE VARCHAR,	");
    		sbf.append("	FILE_NAME VARCHAR,	");
    		sbf.append("	LISTEN_YN VARCHAR,	");
    		sbf.append("	LISTEN_COUNT INTEGER DEFAULT 0,	");
    		sbf.append("	MEMO VARCHAR,	");
    		sbf.append("	IMPORTANT_YN VARCHAR,	");
    		sbf.append("	IMPORTANT_FOLDER_NO INTEGER,	");
    		sbf.append("	REG_DATE VARCHAR	");
    		sbf.append("	)	");
    		
    		db.execSQL(sbf.toString());
    	}
    	
    	if(oldVersion <= 24) {
    		
    		StringBuffer sbf = new StringBuffer();
    		
    		sbf.setLength(0);
    		// The remaining _TMP tables, with the same layouts as in onCreate.
    		sbf.append("	CREATE  TABLE IGNORE_PERSON_TMP (	");
    		sbf.append("	IGNORE_NO INTEGER PRIMARY KEY NOT NULL  UNIQUE ,	");
    		sbf.append("	CONTACT_NAME VARCHAR,	");
    		sbf.append("	CONTACT_PHONE_NUMBER VARCHAR,	");
    		sbf.append("	REG_DATE VARCHAR	");
    		sbf.append("	)	");
    		
    		db.execSQL(sbf.toString());
    		
    		
    		sbf.setLength(0);
    		sbf.append("	CREATE  TABLE IMPORTANT_FOLDER_TMP (	");
    		sbf.append("	IMPORTANT_FOLDER_NO INTEGER PRIMARY KEY NOT NULL  UNIQUE ,	");
    		sbf.append("	IMPORTANT_FOLDER_TYPE VARCHAR,	");
    		sbf.append("	IMPORTANT_FOLDER_NAME VARCHAR,	");
    		sbf.append("	IMPORTANT_FOLDER_COLOR VARCHAR,	");
    		sbf.append("	SEQ INTEGER	");
    		sbf.append("	)	");
    		
    		db.execSQL(sbf.toString());
    		
    		
    		sbf.setLength(0);
    		sbf.append("	CREATE  TABLE IMPORTANT_FOLDER_SELECTED_NUMBER_TMP (	");
    		sbf.append("	IDX INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL  UNIQUE ,	");
    		sbf.append("	IMPORTANT_FOLDER_NO INTEGER,	");
    		sbf.append("	SELECTED_CONTACT_TYPE VARCHAR DEFAULT 'CONTACT_ID',	");	//CONTACT_ID, CONTACT_PHONE_NUMBER
    		sbf.append("	CONTACT_ID VARCHAR,	");
    		sbf.append("	CONTACT_PHONE_NUMBER VARCHAR,	");
    		sbf.append("	CONTACT_NAME VARCHAR	");
    		sbf.append("	)	");
    		
    		db.execSQL(sbf.toString());
    		
    		
    		sbf.setLength(0);
    		sbf.append("	CREATE  TABLE CALL_HISTORY_MARK_IMPORTANT_TMP (	");
    		sbf.append("	MARK_NO INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL  UNIQUE ,	");
    		sbf.append("	HISTORY_NO INTEGER,	");
    		sbf.append("	MARK_POSITION INTEGER,	");
    		sbf.append("	MEMO VARCHAR,	");
    		sbf.append("	REG_DATE VARCHAR	");
    		sbf.append("	)	");
    		
    		db.execSQL(sbf.toString());
    		

    		sbf.setLength(0);
    		sbf.append("	CREATE  TABLE CLOUD_UPLOAD_HISTORY_TMP (	");
    		sbf.append("	IDX INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL  UNIQUE ,	");
    		sbf.append("	SERVER_TYPE VARCHAR,	");
    		sbf.append("	FILE_NAME VARCHAR	");
    		sbf.append("	)	");
    		
    		db.execSQL(sbf.toString());
    	}
    	
    	
    	if(oldVersion <= 25) {
    		
    		SharedPreferences def_sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
    		SharedPreferences.Editor def_edit = def_sharedPref.edit();
    		
			// Clears the language preference to an empty string.
			def_edit.putString("pref_language_code", "");

			def_edit.commit();
    	}
    	
    	if(oldVersion <= 26) {
    		
    		db.execSQL("	ALTER TABLE 'CALL_HISTORY' ADD COLUMN 'STAR_YN' VARCHAR DEFAULT 'N'	");
    	}
    	
    	if(oldVersion <= 27) {
    		
    		// Brings CALL_HISTORY_TMP in line with the STAR_YN column added to CALL_HISTORY in the
    		// step above.
    		db.execSQL("	ALTER TABLE 'CALL_HISTORY_TMP' ADD COLUMN 'STAR_YN' VARCHAR DEFAULT 'N'	");
    	}
    	
    	if(oldVersion <= 28) {

    		// Used only for the timing printed after the backfill.
    		long start_time = System.currentTimeMillis();

    		// Table creation and backfill share one transaction, committed only if
    		// setTransactionSuccessful is reached. An SQLException is caught, and endTransaction
    		// then rolls the whole step back, CREATE TABLE included.
    		db.beginTransaction();
            try {
            	
            	StringBuffer sbf = new StringBuffer();
            	sbf.setLength(0);
        		sbf.append("	CREATE  TABLE CALL_HISTORY_SPLIT (	");
        		sbf.append("	SPLIT_NO INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL  UNIQUE ,	");
        		sbf.append("	CALL_HISTORY_NO INTEGER,	");
        		sbf.append("	CALL_SEQ INTEGER,	");
        		sbf.append("	CALL_TYPE VARCHAR,	");
        		sbf.append("	PHONE_NUMBER VARCHAR,	");
        		sbf.append("	CONTACT_NAME VARCHAR	");
        		sbf.append("	)	");
        		
        		db.execSQL(sbf.toString());
        		// The index on CALL_HISTORY_NO is added later, by the version 29 step.
        		db.execSQL("create index idx_split_phone_number ON CALL_HISTORY_SPLIT (PHONE_NUMBER)");
        		db.execSQL("create index idx_split_contact_name ON CALL_HISTORY_SPLIT (CONTACT_NAME)");
        		
        		sbf.setLength(0);
        		sbf.append("	CREATE  TABLE CALL_HISTORY_SPLIT_TMP (	");
        		sbf.append("	SPLIT_NO INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL  UNIQUE ,	");
        		sbf.append("	CALL_HISTORY_NO INTEGER,	");
        		sbf.append("	CALL_SEQ INTEGER,	");
        		sbf.append("	CALL_TYPE VARCHAR,	");
        		sbf.append("	PHONE_NUMBER VARCHAR,	");
        		sbf.append("	CONTACT_NAME VARCHAR	");
        		sbf.append("	)	");
        		
        		db.execSQL(sbf.toString());
        		
        		
        		Cursor cursor = db.rawQuery("SELECT HISTORY_NO, CALL_TYPE, PHONE_NUMBER, CONTACTS_NAME FROM CALL_HISTORY", null);
        		
        		String history_no = "";
        		String call_type = "";
        		String phone_number = "";
        		String contact_name = "";
        		
        		cursor.moveToFirst();
    			while(!cursor.isAfterLast()) {
    				
    				history_no = cursor.getString(cursor.getColumnIndex("HISTORY_NO"));
    				call_type = cursor.getString(cursor.getColumnIndex("CALL_TYPE"));
    				phone_number = cursor.getString(cursor.getColumnIndex("PHONE_NUMBER"));
    				contact_name = cursor.getString(cursor.getColumnIndex("CONTACTS_NAME"));

    				
    				// A value with no newline is a single call and yields one split row with
    				// CALL_SEQ 1.
    				if(phone_number.indexOf("\n") == -1) {	//단일 통화

	    				db.execSQL("	INSERT INTO CALL_HISTORY_SPLIT (CALL_HISTORY_NO, CALL_SEQ, CALL_TYPE, PHONE_NUMBER, CONTACT_NAME)VALUES(?, ?, ?, ?, ?)	", new Object[] {
	    						history_no,
	    						1,
	    						call_type,
	    						phone_number,
	    						contact_name
	    				});

    				} else {	//병합된 통화: 줄마다 분할
    					
    					// A merged row holds parallel newline-separated lists, and the shortest of
    					// the three sets how many split rows are made, dropping extra entries in
    					// longer lists. The limit -1 keeps trailing empty entries, so "a\n" counts
    					// as two. Types "1\n2", numbers "x\ny\nz" and names "A\nB" give two rows,
    					// CALL_SEQ 1 and 2.
    					int min_length = Math.min(call_type.split("\n", -1).length, Math.min(phone_number.split("\n", -1).length, contact_name.split("\n", -1).length));
    					for(int i=0; i<min_length; i++) {

    	    				db.execSQL("	INSERT INTO CALL_HISTORY_SPLIT (CALL_HISTORY_NO, CALL_SEQ, CALL_TYPE, PHONE_NUMBER, CONTACT_NAME)VALUES(?, ?, ?, ?, ?)	", new Object[] {
    	    						history_no,
    	    						(i+1),
    	    						call_type.split("\n", -1)[i],
    	    						phone_number.split("\n", -1)[i],
    	    						contact_name.split("\n", -1)[i],
    	    				});
    					}
    				}
    				
    				cursor.moveToNext();
    			}
    			cursor.close();
    			
            	db.setTransactionSuccessful();
            	System.out.println("인서트구문 처리시간="+(System.currentTimeMillis()-start_time));
            	
            } catch(SQLException e) {
				
			} finally {
				// Restarted here so the second print shows only how long endTransaction took.
				start_time = System.currentTimeMillis();
            	db.endTransaction();
            	System.out.println("트랜잭션 처리시간"+(System.currentTimeMillis()-start_time));
			}
    	}
    	
    	if(oldVersion <= 29) {
    		// Completes the set of split-table indexes that onCreate builds together.
    		db.execSQL("create index idx_split_call_history_no ON CALL_HISTORY_SPLIT (CALL_HISTORY_NO)");
    	}
    	
    	if(oldVersion <= 30) {
    		db.execSQL("create index idx_reg_date ON CALL_HISTORY (REG_DATE)");
    	}
    	if(oldVersion <= 31) {
    		db.execSQL("create index idx_important_yn ON CALL_HISTORY (IMPORTANT_YN)");
    	}
    	if(oldVersion <= 33) {
    		// Existing rows start with '' and keep it unless their FILE_NAME contains "CallLog_".
    		db.execSQL("	ALTER TABLE 'CALL_HISTORY' ADD COLUMN 'FILE_NAME_ORIGINAL' VARCHAR DEFAULT ''	");
    		
    		long start_time = System.currentTimeMillis();
    		
    		// Same transaction pattern as the version 28 step: an SQLException skips
    		// setTransactionSuccessful and the backfill is rolled back.
    		db.beginTransaction();
            try {
            	
            	Cursor cursor = db.rawQuery("SELECT HISTORY_NO, FILE_NAME FROM CALL_HISTORY", null);
        		
        		String history_no = "";
        		String file_name = "";
        		
        		cursor.moveToFirst();
    			while(!cursor.isAfterLast()) {
    				
    				history_no = cursor.getString(cursor.getColumnIndex("HISTORY_NO"));
    				file_name = cursor.getString(cursor.getColumnIndex("FILE_NAME"));
    				
    				// FILE_NAME_ORIGINAL gets the tail of FILE_NAME from the first "CallLog_"
    				// onward, so "/dir/CallLog_x.m4a" stores "CallLog_x.m4a".
    				if(file_name.indexOf("CallLog_") > -1) {
    					
	    				String file_name_original = file_name.substring(file_name.indexOf("CallLog_"));

	    				System.out.println(file_name + " " + file_name_original);
	    				
	    				db.execSQL("	UPDATE CALL_HISTORY SET FILE_NAME_ORIGINAL=? WHERE HISTORY_NO=?	", new Object[] {
	    						file_name_original,
	    						history_no,
	    				});
    				}
    				
    				cursor.moveToNext();
    			}
    			cursor.close();
    			
            	db.setTransactionSuccessful();
            	System.out.println("인서트구문 처리시간="+(System.currentTimeMillis()-start_time));
            	
            } catch(SQLException e) {
				
			} finally {
				start_time = System.currentTimeMillis();
            	db.endTransaction();
            	System.out.println("트랜잭션 처리시간"+(System.currentTimeMillis()-start_time));
			}
    	}
	}
}
