/*
 * Manages the children table, plus the same user operations, in the bracelet.db file that
 * BraceletDao also opens. Children can be found by the integer cid primary key or by the major
 * string, which the schema marks UNIQUE and which the lookups here use. Reads turn each row into a
 * Children object by fixed column position, so the child table's column order in DbOpenHelper must
 * stay in step with these getters. Like BraceletDao, it is a single instance created on first
 * request.
 */
package com.brivafen.zhihu.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivafen.zhihu.domain.Children;
import com.brivafen.zhihu.domain.User;

import java.util.ArrayList;
import java.util.List;

public class ChildDao {
	private DbOpenHelper helper;
	private String DB_NAME = "bracelet.db";
	private int DB_VERSION = 1;
	private static ChildDao childDao;
	private ChildDao(Context context) {
		helper = new DbOpenHelper(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * The first call fixes the context the helper uses. Synchronized so two threads starting
	 * together still get one instance.
	 */
	public synchronized static ChildDao getInstance(Context context) {
		if (childDao == null) {
			childDao = new ChildDao(context);
		}
		return childDao;
	}


	// 添加用户
	public void addUser(User user) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put("account", user.getAccount());
		v.put("sign", user.getSign());
		v.put("datas", user.getDatas());
		v.put("name", user.getName());
		v.put("uid", user.getUid());
		v.put("username", user.getUsername());
		v.put("passwrod", user.getPassword());
		long uid = db.insert(DbOpenHelper.TB_NAME_USER, null, v);
		System.out.println("insert :" + uid);
		db.close();
	}

	


	// 根据cid删除孩子
	public long delName(int id) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Deletes by the integer primary key cid and returns the number of rows removed, 0 or 1.
		long uid = db.delete(DbOpenHelper.TB_NAME_childer, "cid = " + id, null);
		System.out.println("del :" + uid);
		db.close();
		return uid;
	}
	
	// 删除孩子
	public long delChild(String cid) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Deletes by major, not by cid, whatever the parameter name says. The value is passed as a
		// bound argument, and because major is unique at most one row goes.
		long uid = db.delete(DbOpenHelper.TB_NAME_childer, "major = ?", new String[]{String.valueOf(cid)});
		System.out.println("del :" + uid);
		db.close();
		return uid;
	}

	// 删除所有孩子
	public long delAllName() {
		SQLiteDatabase db = helper.getWritableDatabase();
		long uid = db.delete(DbOpenHelper.TB_NAME_childer, null, null);
		System.out.println("del :" + uid);
		db.close();
		return uid;
	}

	// 删除用户
	public long delUser() {
		SQLiteDatabase db = helper.getWritableDatabase();
		long uid = db.delete(DbOpenHelper.TB_NAME_USER, null, null);
		System.out.println("del :" + uid);
		db.close();
		return uid;
	}

	// 查询所有孩子
	public List<Children> queryAllCHName() {
		List<Children> lists = new ArrayList<Children>();
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cursor = db.query(DbOpenHelper.TB_NAME_childer, null, null, null, null, null, null);
		// On an empty table moveToFirst fails and the cursor already sits after the last row, so
		// the loop body never runs.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Children name = new Children();
			// Positions follow the child table: 0 is cid, 1 name, 7 Temperature, 9 mac, 10
			// safetype and 13 major.
			name.setId(cursor.getInt(0));
			name.setName(cursor.getString(1));
			name.setAge(cursor.getString(2));
			name.setBirthday(cursor.getString(3));
			name.setAvatar(cursor.getString(4));
			name.setContacts(cursor.getString(5));
			name.setTelphone(cursor.getString(6));
			name.setTemperature(cursor.getString(7));
			name.setDistance(cursor.getString(8));
			name.setMac(cursor.getString(9));
			name.setSafe(cursor.getString(10));
			name.setUseTime(cursor.getString(11));
			name.setMaster(cursor.getString(12));
			name.setMajor(cursor.getString(13));
			lists.add(name);
			cursor.moveToNext();
		}
		cursor.close();
		// An empty result becomes null rather than an empty list, so callers must check for null
		// before iterating.
		if(lists.size()>0){
			System.out.println("有数据");
		}else{
			System.out.println("没有数据");
			lists=null;
		}
		return lists;
	}

	// 查询某个孩子
	public Children queryChildById(String id) {
		Children name = null;
		SQLiteDatabase db = helper.getWritableDatabase();
		System.out.println("根据手环ID查找"+id);
		Cursor cursor = db.rawQuery("select * from " + DbOpenHelper.TB_NAME_childer + " where major = ?", new String[]{String.valueOf(id)});
		if (cursor.moveToFirst()) {
			name = new Children();
			name.setId(cursor.getInt(0));
			name.setName(cursor.getString(1));
			name.setAge(cursor.getString(2));
			name.setBirthday(cursor.getString(3));
			name.setAvatar(cursor.getString(4));
			name.setContacts(cursor.getString(5));
			name.setTelphone(cursor.getString(6));
			name.setTemperature(cursor.getString(7));
			name.setDistance(cursor.getString(8));
			name.setMac(cursor.getString(9));
			name.setSafe(cursor.getString(10));
			name.setUseTime(cursor.getString(11));
			name.setMaster(cursor.getString(12));
			name.setMajor(cursor.getString(13));
			cursor.close();
		}else{
			cursor.close();
			System.out.println("没有查找到设备,返回空");
		}
		return name;
	}

	/**
	 * Inserts one child row and leaves cid for SQLite to assign.
	 */
	public void addChild(Children child) {
		System.out.println("数据库添加"+child.getMaster());
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues v = new ContentValues();
		System.out.println(child.getName()+"数据库");
		v.put("name", child.getName());
		v.put("age", child.getAge());
		v.put("birthday", child.getBirthday());
		v.put("avatar", child.getAvatar());
		v.put("contacts", child.getContacts());
		v.put("telphone", child.getTelphone());
		v.put("distance", child.getDistance());
		v.put("mac", child.getMac());
		v.put("safetype", child.getSafe());
		v.put("useTime", child.getUseTime());
		v.put("master", child.getMaster());
		// Because major is UNIQUE, adding a second child with the same major makes insert return
		// -1 and leaves the existing row unchanged.
		v.put("major", child.getMajor());
		v.put("safetype", child.getSafe());
		long uid = db.insert(DbOpenHelper.TB_NAME_childer, null, v);
		System.out.println("insert :" + uid);
		db.close();
	}

	// 查询用户信息
	public User queryUserById() {
		User u = null;
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select * from " + DbOpenHelper.TB_NAME_USER, null);
		if (cursor.moveToFirst()) {
			u = new User();
			u.setUid(cursor.getInt(0));
			u.setAccount(cursor.getString(1));
			u.setSign(cursor.getString(2));
			u.setName(cursor.getString(3));
			u.setDatas(cursor.getString(4));
			u.setUsername(cursor.getString(5));
			u.setPassword(cursor.getString(6));
			cursor.close();
		}else{
			cursor.close();
		}
		return u;
	}
}
