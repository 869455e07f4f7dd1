/*
 * Defines the bracelet.db schema and creates its four tables: bracelets, user, children and
 * configuration. SQLiteOpenHelper calls onCreate when the file is first made, and onUpgrade when
 * the version passed in is higher than the stored one. Both DAOs address these tables through the
 * public table-name constants.
 */
package com.brivafen.zhihu.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbOpenHelper extends SQLiteOpenHelper {

	 public static final String TB_NAME_SH = "bracelet";//手环表
	 public static final String TB_NAME_USER = "user";//用户表
	 public static final String TB_NAME_childer = "childer";//孩子表
	 public static final String TB_NAME_Config = "config";//配置表
	 
	public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {                 
		// IF NOT EXISTS lets this method run again without error if a table is still present.
		// onUpgrade calls it after its drops.
		String CREATE_TABLE_SH="CREATE TABLE IF NOT EXISTS "+TB_NAME_SH+"(id integer primary key,bid integer,sid integer,name varchar)";
		db.execSQL(CREATE_TABLE_SH);                           
		String CREATE_TABLE_USER="CREATE TABLE IF NOT EXISTS "+TB_NAME_USER+"(uid integer primary key,"+
				"account varchar,sign varchar,name varchar,datas varchar,username varchar,passwrod varchar)";
		db.execSQL(CREATE_TABLE_USER);
		String CREATE_TABLE_CHILD="CREATE TABLE IF NOT EXISTS "+TB_NAME_childer+"(cid integer primary key,"+
				"name varchar,age varchar,birthday varchar,avatar varchar,contacts varchar,telphone varchar,"+
				"Temperature varchar,distance varchar,mac varchar,safetype varchar,useTime varchar,master varchar,major varchar UNIQUE)";
		db.execSQL(CREATE_TABLE_CHILD);
		String CREATE_TABLE_Config="CREATE TABLE IF NOT EXISTS "+TB_NAME_Config+"(cid integer primary key,"+
				"gps varchar,sound varchar,vibrate varchar)";
		db.execSQL(CREATE_TABLE_Config);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Upgrading discards all stored rows: every table is dropped, then rebuilt empty by
		// onCreate.
		db.execSQL("DROP TABLE IF EXISTS "+TB_NAME_SH);
		db.execSQL("DROP TABLE IF EXISTS "+TB_NAME_USER);
		db.execSQL("DROP TABLE IF EXISTS "+TB_NAME_childer);
		db.execSQL("DROP TABLE IF EXISTS "+TB_NAME_Config);
		onCreate(db);
	}
}
