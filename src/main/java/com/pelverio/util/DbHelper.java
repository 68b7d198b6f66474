/*
 * Stores contacts and SMS summaries in a local SQLite database with four tables: contact,
 * contact_total, sms and sms_content. Callers must call open() before any other method, because
 * every query goes through the database handle that open() sets, and should call close() when
 * done. Phone numbers written to or matched against sms_content have "+86" removed first, and
 * contact numbers have every hyphen removed, so lookups must use the same stored form. changeType
 * also raises two static flags that the rest of the app can read to learn that cached ordering and
 * call lists are stale.
 */
package com.pelverio.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

//sqlite数据库封装类
public class DbHelper
{
	/**
	 * Static, so it is shared by every instance; within this class only changeType sets it, and
	 * nothing here sets it back to false.
	 */
	public static boolean SHOULDRELOAD=true;//联系人的类型更新时设为true，需要重新计算排列顺序
    public static boolean SHOULDRELOADCALL=true;//设为true时说明联系人的类型更新了，需要重新获取通话列表
    public static final String Tag="DbHelper";
    /**
     * When this number is above the version stored on the device, onUpgrade runs on the next open
     * and drops and recreates all four tables, so every stored row is lost.
     */
    private static final int DATABASE_VERSION=4; //数据库版本
    private static final String DATABASE_NAME="pelverio";  //数据库名字
    public static final String CONTACT="contact";//紧急联系人与常用联系人表
    public static final String CONTACTTOTAL="contact_total";//全部联系人表

    public static final String CONTACT_TYPE="contact_type";//未使用
    public static final String SMS="sms";//保存短信id
    public static final String SMS_CONTENT="sms_content";//sms_content保存了短信id 号码名字 时间等
    /**
     * Values for the type column of sms_content, which getTypeSms filters on and changeType
     * writes.
     */
    public final static int SMS_TYPE_RELATIVE=0;
	public final static int SMS_TYPE_CONTACT=1;
	public final static int SMS_TYPE_STRANGER=2;
	public final static int URGENCY=1;
	public final static int FAST=0;

	/**
	 * Methods address columns by index, for example CONTACT_COL[3] is flag and CONTACT_COL[1] is
	 * number, so reordering these arrays changes which column each method reads or writes.
	 */
	public static final String[] CONTACT_COL = {   "contact_id", "number","name","flag","photoId" };//被封装成cursor取出的值
	public static final String[] CONTACTTOTAL_COL = {   "contact_id", "number","name","flag","photoId" };
	public static final String[] SMS_COL = {  "sms_id"};
	/**
	 * Index 1 (t_id) is the key used by deleteSms, index 4 (phone) is the key for lookups and
	 * updates, and index 5 (type) is the filter for getTypeSms.
	 */
	public static final String[] SMS_CONTENT_COL = {"name","t_id","count","date","phone","type"};
	
	private final Context dmCtx;
	
	private DatabaseHelper dmHelper;
	/**
	 * Null until open() runs; every query method dereferences it.
	 */
	private SQLiteDatabase dm;

	
	public DbHelper(Context ctx) {
		this.dmCtx = ctx;
	}
	 
	//开启数据库
	public DbHelper open() throws SQLException {
		// getWritableDatabase runs onCreate on first use or onUpgrade when the stored version is
		// lower than DATABASE_VERSION, and may throw SQLException; each call to open builds a new
		// helper.
		dmHelper = new DatabaseHelper(dmCtx);
		dm = dmHelper.getWritableDatabase(); 
		return this;
	}
	
	public boolean isOpen(){
		return dm.isOpen();
	}

	//关闭数据库
	public void close() {
		
		// The helper is closed only while the database is still open, so a second close() call
		// does nothing; open() must have run first.
		if(dm.isOpen()){
			dmHelper.close();
		}
	}
	
	public void clearSms(){
		try{
			// Removes every row of sms_content but keeps the table; any error is printed and not
			// passed to the caller.
			dm.execSQL("delete from " + SMS_CONTENT);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	//批量插入短信联系人记录
	public void batchAddSms(ArrayList<ContentValues> contentValues)
	{
		// One transaction lets all inserts commit together and avoids a separate implicit
		// transaction per row; a failed insert returns -1 and does not stop the loop.
		dm.beginTransaction();
		for(ContentValues cv:contentValues)
		{
		dm.insert(SMS_CONTENT,null,cv);
	    }
		dm.setTransactionSuccessful();
	    dm.endTransaction();
	}
	//生成一条短信记录
	public ContentValues createValue(String name,long id,int count,String date,String phone,int type){
		// Builds a row without inserting it, for use with batchAddSms; every "+86" in the string
		// is removed, e.g. "+8612345" becomes "12345".
		String newphone = phone.replace("+86", "");

		ContentValues EntryValues= new ContentValues();

		EntryValues.put(SMS_CONTENT_COL[0], name);
		EntryValues.put(SMS_CONTENT_COL[1],id);
		EntryValues.put(SMS_CONTENT_COL[2],count);
		EntryValues.put(SMS_CONTENT_COL[3],date);
		EntryValues.put(SMS_CONTENT_COL[4],newphone);
		EntryValues.put(SMS_CONTENT_COL[5],type);

		return EntryValues;
	}
	// 添加短信到数据库
	public long addSms(String name, long id,int count,String date,String phone,int type) {
		String newphone = phone.replace("+86", "");
			ContentValues initialValues = new ContentValues();
			initialValues.put(SMS_CONTENT_COL[0], name);
			initialValues.put(SMS_CONTENT_COL[1],id);
			initialValues.put(SMS_CONTENT_COL[2],count);
			initialValues.put(SMS_CONTENT_COL[3],date);
			initialValues.put(SMS_CONTENT_COL[4],newphone);
			initialValues.put(SMS_CONTENT_COL[5],type);
			// Returns the new row id, or -1 if the insert fails.
			return dm.insert(SMS_CONTENT, null, initialValues);
	}
	
	//判断号码是否在sms_content表中
	public boolean isExistSms(String phone) {
		String newphone = phone.replace("+86", "");
		// Only the count column is fetched because just the number of matching rows matters: one
		// or more matches gives true.
		Cursor mCursor =  dm.query(SMS_CONTENT, new String[]{SMS_CONTENT_COL[2]}, SMS_CONTENT_COL[4] + "=?",
				new String[]{newphone},  null, null, null);
		int count=0;  
		if (mCursor != null) {  
		  count = mCursor.getCount(); 
		  mCursor.close(); 
		}  
		if(count==0)return false;
		else return true;
	}
	
	//更改短信的类型
	public void changeType(int type,String phone) {
		// The phone argument may hold several numbers separated by commas; each one is stripped of
		// "+86" and updated on its own, e.g. "+86123,456" updates the rows whose phone is "123" or
		// "456".
		String[] phones=phone.split(",");
		for(int i=0;i<phones.length;i++){
			ContentValues initialValues = new ContentValues();
			initialValues.put(SMS_CONTENT_COL[5], type);
			dm.update(SMS_CONTENT, initialValues, SMS_CONTENT_COL[4] + "=?", new String[]{phones[i].replace("+86", "")});
		}
		// Both flags are raised after the loop even when no row matched.
		SHOULDRELOAD=true;
		SHOULDRELOADCALL=true;
	}
	
	//更改短信的时间段
	public void changeDate(String phone,String date) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(SMS_CONTENT_COL[3], date);
		String sql=SMS_CONTENT_COL[4] + "=?";
		// Logs the selection template, not the phone value.
		CommonUtil.log(Tag, sql);
		dm.update(SMS_CONTENT, initialValues, sql, new String[]{phone.replace("+86", "")});
	}
	//更改短信相关记录次数
	public int changeCount(int count,String phone) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(SMS_CONTENT_COL[2], count);
		String sql=SMS_CONTENT_COL[4] + "=?";
		CommonUtil.log(Tag, sql);
		// Returns the number of rows updated, which is 0 when the number is not stored.
		return dm.update(SMS_CONTENT, initialValues, sql, new String[]{phone.replace("+86", "")});
	}
	//获取该手机号码的相关记录次数，未检验电话号码合法性
	public int getCount(String phone) {
		String newphone = phone.replace("+86", "");
		Cursor mCursor =dm.query(SMS_CONTENT, new String[] {SMS_CONTENT_COL[2]},SMS_CONTENT_COL[4] + "=?",
				 new String[]{newphone},  null , null, null);
		int count = 0;
		// If several rows share the number, only the first row's count is read; with no match the
		// result stays 0.
		if (mCursor != null && mCursor.moveToFirst()) {  
			count = mCursor.getInt(mCursor.getColumnIndex(SMS_CONTENT_COL[2]));  
        }  
        mCursor.close();  
        return count;
	}

	//删除sms_content数据库的行
	public boolean deleteSms(long id) {
		// Matches on t_id, not on the autoincrement id, so every row with that t_id is removed;
		// returns true if at least one row was deleted.
		return dm.delete(SMS_CONTENT, SMS_CONTENT_COL[1] + "=" + id, null) > 0;
	}
	
	//得到某种类型的短信记录
	public Cursor getTypeSms(int type){
		// The cursor comes back positioned on its first row, or past the end when empty, and the
		// caller must close it.
		Cursor mCursor = dm.query(SMS_CONTENT, SMS_CONTENT_COL, SMS_CONTENT_COL[5] +"="+type,
                null, null, null, null);
        if (mCursor != null) {  
            mCursor.moveToFirst();  
        }  
        return mCursor;  
	}
	
	//得到全部的短信记录
	public Cursor getAllSms() {

		Cursor mCursor = dm.query(SMS_CONTENT, SMS_CONTENT_COL, null,
				null, null, null, null);
		if (mCursor != null) {  
			mCursor.moveToFirst();  
		}  
		return mCursor;  
	}

	//添加短信到表sms
	public long addSmsState(int id) {
		// Keeps sms_id unique: returns 0 when the id is already stored, otherwise the new row id,
		// or -1 on failure. Autoincrement ids start at 1, so 0 never collides with a real row id.
		if(smsExist(id) == false){
			ContentValues initialValues = new ContentValues();
			initialValues.put(SMS_COL[0], id);
			return dm.insert(SMS, null, initialValues);
		}
		else 
			return 0;
	}
	
	//判断表sms中是否存在指定id
	public boolean smsExist(int id) {
		Cursor mCursor = dm.query(SMS, new String[] {SMS_COL[0]}, SMS_COL[0] + "=" + id,
                null, null, null, null);
		int count=0;  
		if (mCursor != null) {  
			count = mCursor.getCount(); 
			mCursor.close(); 
		}  
		if(count==0) return false;
		else return true;

	}
        
    //删除表
	public void deletetable( String table ) {
		// The table name is concatenated into the statement as given; only onUpgrade recreates
		// dropped tables, so later calls on a dropped table fail until then.
		String drop_modelString = "DROP TABLE IF EXISTS " + table;
        dm.execSQL(drop_modelString);
        
	}
	
	//在常用联系人中添加一项
	public long addFastContact( int contact_id,String num,String name,int flag) {
		// replaceAll treats "-" as a regex that matches every hyphen, e.g. "138-0000" becomes
		// "1380000"; unlike the SMS methods, "+86" is kept.
		String newnum = num.replaceAll("-", "");
		ContentValues initialValues = new ContentValues();
		initialValues.put(CONTACT_COL[0],contact_id);
		initialValues.put(CONTACT_COL[1], newnum);
		initialValues.put(CONTACT_COL[2], name);		
		initialValues.put(CONTACT_COL[3], flag);
		return dm.insert(CONTACT, null, initialValues);
	}
	
	//生成一条联系人记录,没有合理性检验,返回ContentValues
	public ContentValues SetContentValues( int contact_id,String num,String name,int flag){
		String newnum = num.replaceAll("-", "");
		ContentValues initialValues = new ContentValues();
		initialValues.put(CONTACT_COL[0],contact_id);
		initialValues.put(CONTACT_COL[1], newnum);
		initialValues.put(CONTACT_COL[2], name);		
		initialValues.put(CONTACT_COL[3], flag);
		return initialValues;
	}
	
	//批量插入全部联系人记录
	public void BanchUpdateContact(ArrayList<ContentValues> Values,boolean clean)
	{
		dm.beginTransaction();
		// With clean set, the table is emptied and its autoincrement counter reset so new ids
		// start again from 1; because this runs inside the same transaction as the inserts, the
		// clear and the reload commit together.
		if(clean)
		{
		    dm.execSQL("DELETE FROM contact_total;");//清空
		    // contact_total has a sqlite_sequence entry because its id column is declared
		    // AUTOINCREMENT.
		    dm.execSQL("update sqlite_sequence set seq=0 where name='contact_total'");//重置自增id  
		}
		for(ContentValues Value:Values)
		{
			dm.insert(CONTACTTOTAL, null, Value);
		}
		
	    
		dm.setTransactionSuccessful();
	    dm.endTransaction();
 	
	}
 
	
	//添加一条全部联系人的记录
	public long addTotalContact( int contact_id,String num,String name,int flag) {
		String newnum = num.replaceAll("-", "");
		ContentValues initialValues = new ContentValues();
		initialValues.put(CONTACT_COL[0],contact_id);
		initialValues.put(CONTACT_COL[1], newnum);
		initialValues.put(CONTACT_COL[2], name);		
		initialValues.put(CONTACT_COL[3], flag);
		return dm.insert(CONTACTTOTAL, null, initialValues);
	}
	
	//删除联系人
	public boolean deleteItem(long contact_id,int flag) {
		// A row is deleted only when both the contact id and the flag match, so the same contact
		// stored under another flag is kept.
		return dm.delete(CONTACT, CONTACT_COL[0] + "=" + contact_id+
				" and "+CONTACT_COL[3]+"="+flag, null) > 0;
	}
	
	public boolean isRelative(String num){
		// Substring match on rows with flag 0: "1234" matches a stored "8612345". Any % or _
		// inside num also acts as a LIKE wildcard.
		Cursor mCursor = dm.query(CONTACT, new String[] {CONTACT_COL[1]},
				CONTACT_COL[1] +" like ?" + " and " + 
				CONTACT_COL[3] + "=0",
                new String[]{"%" + num + "%"}, null, null, null);
		int count = 0;
		if (mCursor != null) {  
			count = mCursor.getCount();
			mCursor.close();
		}  
		if(count==0) return false;
		else return true;		
	}
	
	public Cursor getAllRelativePhone()
	{
		// Returns only the numbers of flag-0 contacts, with the cursor on its first row; the
		// caller closes it.
		Cursor cursor=dm.query(CONTACT, new String[] {CONTACT_COL[1]},
				CONTACT_COL[3] + "=0",
                null, null, null, null);
		   if (cursor != null) {
	            cursor.moveToFirst();
	        }
		   return cursor;
	}
	//返回指定flag的联系人列表cursor
	public Cursor getFastContact( int flag) {
		// Returns only id, number and name for rows with the given flag, starting at the first
		// row; the caller closes it.
		Cursor mCursor = dm.query(CONTACT, new String[] {CONTACT_COL[0], CONTACT_COL[1],CONTACT_COL[2]},
                CONTACT_COL[3]+"="+flag, null, null, null,null);
        
		if (mCursor != null) {
            mCursor.moveToFirst();
        }

		return mCursor;

	}
	
	//返回所有联系人列表
	public Cursor getTotalContact(int flag){
		// Same as getFastContact, but reads from contact_total.
		Cursor mCursor = dm.query(CONTACTTOTAL, new String[] {CONTACTTOTAL_COL[0],
				CONTACTTOTAL_COL[1],CONTACTTOTAL_COL[2]},CONTACTTOTAL_COL[3]+"="+flag, null, null, null,null);
        
		if (mCursor != null) {
            mCursor.moveToFirst();
        }

		return mCursor;
	}
	
	//数据库初始化
	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		/**
		 * Runs when the database file is new. Because of IF NOT EXISTS it can also be called from
		 * onUpgrade; each table gets its own autoincrement id separate from the stored contact or
		 * SMS ids.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			//使用IF NOT EXISTS再建
			db.execSQL("CREATE TABLE IF NOT EXISTS " + CONTACT + "("
                + "id integer primary key autoincrement, "
               + CONTACT_COL[0] + " integer(11), "
                + CONTACT_COL[1] + " varchar(20), "
                + CONTACT_COL[2] + " varchar(20), "
                +CONTACT_COL[3] + " integer(3)"
                + ");");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS " + CONTACTTOTAL + "("
	                + "id integer primary key autoincrement, "
	               + CONTACTTOTAL_COL[0] + " integer(11), "
	                + CONTACTTOTAL_COL[1] + " varchar(20), "
	                + CONTACTTOTAL_COL[2] + " varchar(20), "
	                +CONTACTTOTAL_COL[3] + " integer(3)"
	                + ");");
		
			db.execSQL("CREATE TABLE IF NOT EXISTS " + SMS + "("
	                + "id integer primary key autoincrement, "
	                + SMS_COL[0] + " integer(11)"
	                + ");");
			db.execSQL("CREATE TABLE IF NOT EXISTS "+ SMS_CONTENT +"("+
	                "id integer primary key autoincrement, "+
	                SMS_CONTENT_COL[0] + " varchar(20), "+
	                SMS_CONTENT_COL[1] + " integer(11), "+
	                SMS_CONTENT_COL[2] + " integer(5), "+
	                SMS_CONTENT_COL[3] + " varchar(20), "+
	                SMS_CONTENT_COL[4] + " varchar(20), "+
	                SMS_CONTENT_COL[5] + " integer(2)"+
	                ");");
		}

		/**
		 * Ignores both version numbers: any upgrade drops all four tables and rebuilds them empty,
		 * with no data migration.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			//数据库更新时删除并重新创建表
			String drop_modelString = "DROP TABLE IF EXISTS "+ CONTACT;
	        db.execSQL(drop_modelString);
	        db.execSQL("DROP TABLE IF EXISTS " + SMS);
	        db.execSQL("DROP TABLE IF EXISTS " + SMS_CONTENT);
	        db.execSQL("DROP TABLE IF EXISTS " + CONTACTTOTAL);
	        onCreate(db);
			
			
		}
		
	}
	
};
