/*
 * Stores and reads bracelet rows and the user record in bracelet.db through one lazily created
 * instance. Each method gets a database from the helper and runs one insert, delete or query.
 * Results come back as plain domain objects, so callers never handle cursors. The bracelet and
 * user tables are created by DbOpenHelper, and the column positions read here follow its CREATE
 * statements.
 */
package com.brivafen.zhihu.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivafen.zhihu.domain.SHName;
import com.brivafen.zhihu.domain.User;

import java.util.ArrayList;
import java.util.List;

public class BraceletDao {
	private DbOpenHelper helper;
	/**
	 * ChildDao opens the same database, so this name and version must match its values. Raising
	 * the version makes DbOpenHelper.onUpgrade drop and recreate every table.
	 */
	private String DB_NAME= "bracelet.db" ;
	private int DB_VERSION= 1;
	private static BraceletDao braceletDao;
	
	private BraceletDao(Context context){
		helper=new DbOpenHelper(context, DB_NAME, null, DB_VERSION);
	}
	
	/**
	 * Synchronized so that two first calls racing each other still build one instance. The helper
	 * keeps the context from that first call, and contexts passed later are ignored.
	 */
	public synchronized static BraceletDao getInstance(Context context){
		if(braceletDao==null){
			braceletDao=new BraceletDao(context);
		}
		return braceletDao;	
	}
	
	//添加手环
	public void addName(SHName shname){
		SQLiteDatabase db=helper.getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put("bid", shname.getId());
		v.put("name", shname.getName());
		v.put("sid", shname.getSid());
		// insert returns the new row id, or -1 when the insert fails.
		long uid=db.insert(DbOpenHelper.TB_NAME_SH, null, v);
		System.out.println("insert :"+uid);
		db.close();
	}
	//添加用户
	public void addUser(User user){
		SQLiteDatabase db =helper.getWritableDatabase();
		ContentValues v =new ContentValues();
		v.put("account", user.getAccount());
		v.put("sign", user.getSign());
		v.put("datas", user.getDatas());
		v.put("name", user.getName());
		v.put("uid", user.getUid());
		v.put("username", user.getUsername());
		v.put("passwrod", user.getPassword());
		long uid = db.insert(DbOpenHelper.TB_NAME_USER, null, v);
		System.out.println("insert :"+uid);
		db.close();
	}
	//删除手环
	public long delName(int id){
		SQLiteDatabase db=helper.getWritableDatabase();
		// Returns how many rows had this bid, so 0 means no bracelet matched.
		long uid= db.delete(DbOpenHelper.TB_NAME_SH, "bid = "+id, null);
		System.out.println("del :"+uid);
		db.close();
		return uid;
	}
	
	//删除所有手环
	public long delAllName(){
		SQLiteDatabase db=helper.getWritableDatabase();
		// A null where clause removes every row, and the returned count is the number removed.
		long uid= db.delete(DbOpenHelper.TB_NAME_SH,null, null);
		System.out.println("del :"+uid);
		db.close();
		return uid;
	}
	
	//删除用户
	public long delUser(){
		SQLiteDatabase db=helper.getWritableDatabase();
		long uid= db.delete(DbOpenHelper.TB_NAME_USER,null, null);
		System.out.println("del :"+uid);
		db.close();
		return uid;
	}
	
	//查询所有手环
	public List<SHName> queryAllSHName(){
		List<SHName> lists=new ArrayList<SHName>();
		SQLiteDatabase db=helper.getWritableDatabase();
		Cursor cursor=db.query(DbOpenHelper.TB_NAME_SH, null, null, null, null, null, null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			SHName name=new SHName();
			// Column 0 is the table's own id, and indexes 1 to 3 are bid, sid and name. The domain
			// id is therefore filled from bid.
			name.setId(cursor.getInt(1));
			name.setSid(cursor.getInt(2));
			name.setName(cursor.getString(3));
			lists.add(name);
			System.out.println("查询所有手环 ");
			cursor.moveToNext();	
		}
		cursor.close();
		return lists;
	}
	
	//查询某个手环
	public SHName querySHNameById(int id){
		SHName name =null;
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select * from "+DbOpenHelper.TB_NAME_SH+" where bid = "+id, null);
		if (cursor.moveToFirst()) {
			name = new SHName();
			name.setId(cursor.getInt(1));
			name.setSid(cursor.getInt(2));
			name.setName(cursor.getString(3));
			cursor.close();
		} else {
			cursor.close();
		}
		return name;
	}
	//查询用户信息
	public User queryUserById(){
		User u=null;
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select * from "+DbOpenHelper.TB_NAME_USER, null);
		if (cursor.moveToFirst()) {
			u = new User();
			// The indexes follow the user table's column order: uid, account, sign, name, datas,
			// username, then the password column.
			u.setUid(cursor.getInt(0));
			u.setAccount(cursor.getString(1));
			u.setSign(cursor.getString(2));
			u.setName(cursor.getString(3));
			u.setDatas(cursor.getString(4));
			u.setUsername(cursor.getString(5));
			u.setPassword(cursor.getString(6));
			cursor.close();
		} else {
			cursor.close();
		}
		return u;
	}
}
