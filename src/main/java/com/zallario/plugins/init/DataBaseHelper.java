/*
 * Installs a bundled SQLite content database into the app's WebView database storage so that web
 * pages can open it. createDataBase drives the whole process. getDbName picks a bundled asset by
 * device language and screen size, and copyDataBase writes it to the cache folder. checkDataBase
 * and compareVersion then decide whether the installed copy is missing or older than the bundled
 * one. A missing copy is written and then registered in the WebView index file Databases.db, using
 * the pre-KitKat or KitKat table layout chosen from sdkVersion; every step shares the path fields
 * set in the constructor, and myDataBase holds at most one open handle at a time.
 */
package com.zallario.plugins.init;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DataBaseHelper extends SQLiteOpenHelper{

	String db_path = null;//杂志数据库所在路径默认值
	String db_name = "magazine.db";//cp到data目录下面的数据库名称
	String db_ori_name = "xxtebook.db";//原数据库名称
	String db_temp_path = null;//从apk中复制出来的数据库临时路径
	
	/**
	 * Asset folder prefix placed directly in front of each asset name, so it must end with a
	 * slash.
	 */
	String db_localpath = "www/content/";

	private static String DB_NAME = "magazine";

	private SQLiteDatabase myDataBase; 

	private final Context myContext;
	
	private Cursor cursor;
	private int sdkVersion;
	
	private ArrayList<String> dbFiles;
	
	private Map<String, String> languageMap;
	
	

	/**
	 * Constructor
	 * Takes and keeps a reference of the passed context in order to access to the application assests and resources.
	 * @param context
	 */
	public DataBaseHelper(Context context) {

		super(context, DB_NAME, null, 1);
		this.myContext = context;

		if(db_path == null)
		{
			String appPackage = context.getPackageName();
			// setDbName and setStorage both read sdkVersion, so it has to be assigned before they
			// run.
			sdkVersion = Build.VERSION.SDK_INT;
			setDbName();
			setStorage(appPackage);
			setTempPath(context);
		}	

	}	

	/** 
	 * Android 4.4  数据库名称要用为文件名 
	 * */	
	private void setDbName()
	{
		// On KitKat and later the installed file is named "2", which matches the id = 2 row that
		// activateDataBase19 writes into the WebView index.
		if(sdkVersion >= Build.VERSION_CODES.KITKAT)
		{
			db_name = "2";
		}
	}

	private void setTempPath(Context context)
	{
		File f = context.getCacheDir();
		// The trailing slash lets callers append a file name directly; the copy placed here is
		// only opened to read its version.
		db_temp_path = f.getPath()+"/";
	}	

	public void setStorage(String appPackage) { 
		// Both folders sit inside the app's private WebView storage; createDataBase appends
		// file__0/ to reach the folder for that origin.
		if(sdkVersion >= Build.VERSION_CODES.KITKAT)
		{
			db_path = "/data/data/"+appPackage+"/app_webview/databases/";
		}
		else
		{
			db_path = "/data/data/"+appPackage+"/app_database/";
		}
	}	

	public void setDatabaseName(String theName)
	{
		db_name = theName;
	}

	public void setLocalPath(String thePath)
	{
		db_localpath = thePath;
	}

	/**
	 * Creates a empty database on the system and rewrites it with your own database.
	 * */
	public void createDataBase() throws IOException{

		try
		{
			// Existence is checked before any copy, so the answer describes the previously
			// installed file.
			boolean dbExist = checkDataBase();//数据库是否存在
			// getDbName also overwrites db_ori_name with the chosen asset name, so the later
			// copies of db_ori_name install the same asset as this one.
			String dbname = getDbName();//根据手机语言设置获得数据库名称:xx.cn.iphone.db
			// The bundled copy goes to the cache folder first, so its version can be read without
			// touching the installed file.
			copyDataBase(db_localpath + dbname, db_temp_path + db_name);//从apk中复制数据库放到指定路径
			System.out.println("ready to copy:" + db_localpath + dbname);
			
			if(dbExist)
			{	
				// True when the bundled version is higher, and also when reading either version
				// threw SQLiteException, so a failed comparison still reinstalls.
				boolean versionCompare = compareVersion();//比较版本信息
				if(versionCompare)
				{	                 
					copyDataBase(db_localpath + db_ori_name, db_path + "file__0/" + db_name);	            
					System.out.println("copy : db upgrade");
				}	
				System.out.println("copy : db exist");


			}
			else 
			{				
				// FileOutputStream throws an IOException here if the file__0 folder does not exist
				// yet.
				copyDataBase(db_localpath + db_ori_name, db_path + "file__0/" + db_name);	
				if(sdkVersion >= Build.VERSION_CODES.KITKAT)
				{
					activateDataBase19();
				}
				else
				{
			    	activateDataBase();					
				}
				System.out.println("copy:" + db_localpath + dbname);
			}

		}
		catch(IOException e)
		{				
			// The original exception and its cause are dropped; callers only receive this message.
			throw new IOException("database copy error");
		}

	}	

	/**
	 * Check if the database already exist to avoid re-copying the file each time you open the application.
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase(){

		boolean checkDB = false;

		try
		{
			// Only existence is tested; the content and version of the file are not looked at.
			String myPath = db_path + "file__0/" + db_name;
			File dbfile = new File(myPath);
			checkDB = dbfile.exists();
		}
		catch(Exception e){}

		return checkDB;
	}

	/**
	 * Copies your database from your local assets-folder to the just created empty database in the system folder, from where it can be accessed and handled.
	 * This is done by transfering bytestream.
	 * */
	private void copyDataBase(String infile, String outfile) throws IOException{

		//Open your local db as the input stream
		InputStream myInput = myContext.getAssets().open(infile);

		//Open the empty db as the output stream
		try {
			// Opening for writing truncates any existing target, so the installed file is replaced
			// whole; a missing parent folder makes this throw.
			OutputStream myOutput = new FileOutputStream(outfile);
			try {
				//transfer bytes from the inputfile to the outputfile
				byte[] buffer = new byte[1024];
				int length;
				while ((length = myInput.read(buffer))>0){			
					myOutput.write(buffer, 0, length);
				}
				myOutput.flush();
			} finally {
				//Close the streams
				myOutput.close();
			}
		} finally {
			myInput.close();
		}

	}

	/**
	 * Registers the magazine database in the WebView database index.
	 */
	private void activateDataBase() throws SQLException
	{
		//Query for the database
		SQLiteDatabase db = null;
		try
		{
			// If the WebView index cannot be opened, registration is skipped without an error and
			// the copied file stays unregistered.
			String myPath = db_path+"Databases.db";
			db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);	
		}
		catch(SQLiteException e)
		{
			//database does't exist yet.	
		}

		if(db != null)
		{
			// Upsert by the fixed name 'magazine': an existing row is pointed at magazine.db,
			// otherwise a row is inserted with origin file__0, the folder the file was copied
			// into, and an estimated size of 1 MiB.
			cursor = db.rawQuery("SELECT name FROM Databases WHERE name = 'magazine'", null);			
			if(cursor.getCount()>0)
			{			
				db.execSQL("UPDATE Databases SET path = 'magazine.db' WHERE name = 'magazine'");

			}
			else
			{	
				db.execSQL("INSERT INTO Databases (origin, name, displayName, estimatedSize, path) VALUES ('file__0', 'magazine', 'XxtEbook', 1048576, 'magazine.db' )");
				
			}
			
			if(cursor != null)
			cursor.close();
			db.close();

		}	   	   

	}
	
	/**
	 * Registers the magazine database in the WebView database index (Android 4.4 and later).
	 */
	private void activateDataBase19() throws SQLException
	{
		//Query for the database
		SQLiteDatabase db = null;
		try
		{
			String myPath = db_path+"Databases.db";
			db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);	
		}
		catch(SQLiteException e)
		{
			//database does't exist yet.	
		}

		if(db != null)
		{
			cursor = db.rawQuery("SELECT name FROM Databases WHERE name = 'magazine'", null);			
			if(cursor.getCount()>0)
			{			
				// Same upsert for the newer index layout, which links the file by numeric id
				// instead of by path; id 2 matches the file name set in setDbName.
				db.execSQL("UPDATE Databases SET id = 2 WHERE name = 'magazine'");

			}
			else
			{	
				db.execSQL("INSERT INTO Databases (id, origin, name, description, estimated_size) VALUES (2, 'file__0', 'magazine', 'XxtEbook', 1048576)");
			}
			
			if(cursor != null)
			cursor.close();
			db.close();

		}	   	   

	}	

	/**
	 * Closes any earlier handle first, so only one stays open; an unopenable path throws
	 * SQLiteException, which compareVersion catches.
	 */
	public SQLiteDatabase openDataBase(String myPath) throws SQLException{  
		if(myDataBase != null)
		{
			myDataBase.close();
		}

		myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);

		return myDataBase;
	}	


	/**
	 * 获取数据库中版本号
	 */
	private Long getVersion()
	{
		// Reads the version row of the setting table from the currently open myDataBase and always
		// closes that handle afterwards; a missing table, an empty result or a null handle all
		// yield 0.
		Long version = 0L;
		String sql = "select value from setting where name ='version'";
		Cursor cur = null;

		try{

			cur = myDataBase.rawQuery(sql, null);
			cur.moveToFirst(); 
			version = cur.getLong(0);

		} catch(Exception e){

			version = 0L;

		} finally {

			if(cur != null) cur.close();
			if(myDataBase != null) myDataBase.close();
		}

		return version;
	}

	private boolean compareVersion()
	{
		// Example: bundled 5 against installed 4 gives compareTo 1, so the result is true; equal
		// versions or a newer installed one give false. An installed file without a version row
		// reads as 0, so any bundled version above 0 wins.
		boolean compare = true;
		//比较版本
		try{		
			openDataBase(db_temp_path + db_name);//打开复制到指定路径下的数据库
			Long newVersion = getVersion();//新版本号
			if(myDataBase != null) myDataBase.close();	//关闭数据库		

			openDataBase(db_path + "file__0/" + db_name); //打开原有数据库
			Long oldVersion = getVersion();//旧版本号	
			if(myDataBase != null) myDataBase.close();	//关闭数据库

			//比较版本
			int ret = newVersion.compareTo(oldVersion);
			if(ret > 0)
			{			
				compare = true;
			}
			else
			{
				compare = false;
			}

		}
		catch(SQLiteException e){

		}

		return compare;
	}	

	public void updateAdsPath() throws SQLException
	{
	}	

	@Override
	public synchronized void close() 
	{
		if(myDataBase != null) myDataBase.close();
		super.close();
	}

	/**
	 * No schema is created here; the content database arrives by file copy, not through this
	 * helper's own database.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}	

	public void getDbFiles()
	{
		// Rebuilt on every call from the fixed asset folder www/content, keeping each name that
		// begins with xxtebook.db, the bare base name included; if listing fails the list stays
		// empty.
		dbFiles = new ArrayList<String>();
		try {
			List<String> rawFiles = Arrays.asList(myContext.getAssets().list("www/content"));
			for (String file : rawFiles)
			{
				if(file.startsWith("xxtebook.db"))
				{
					dbFiles.add(file);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}         
	}

	public boolean hasString(String source,String search)
	{
		boolean flag = false;
		// Matches whole dot-separated parts only: hasString("xxtebook.db.cn", "cn") is true, but
		// "xxtebook.db.cnx" does not match "cn".
		String[] list = source.split("\\.");
		for(String item : list )
		{
			if(item.equals(search)){
				flag = true;
			}
		}
		return flag;
	}

	public String getDbName() 
	{
		// dbname keeps the value db_ori_name had before this call and is the fallback in every
		// branch; a second call therefore starts from the previously chosen name.
		String dbname = db_ori_name ;
		String lan = getLanguageString();
		String device = getDeviceString();
		List<String> arr = new ArrayList<String>();
		getDbFiles();
		//有无对应语言判断
		if(dbFiles.size() == 1){
			db_ori_name = dbFiles.get(0);
		}else if(lan.equals("cn")){
			//简体中文
			for(String file : dbFiles){
				if(hasString(file,"cn")){
					arr.add(file);
				}
			}

			// With no cn file the base name is used. With one cn file, phones use it and tablets
			// keep the base name. With several cn files, the name is left unchanged.
			if(arr.size() == 0){
				db_ori_name = dbname;
			}else if(arr.size() == 1){
				if(device.equals("ipad")){
					db_ori_name = dbname;
				}else{
					db_ori_name = arr.get(0);
				}
			}
		}else if(lan.equals("tw")){
			//台湾区
			for(String file : dbFiles){
				if(hasString(file,"tw")){
					arr.add(file);
				}
			}

			// With no tw file, the cn files are searched instead and the same phone and tablet
			// rules apply.
			if(arr.size() == 0){
				for(String file : dbFiles){
					if(hasString(file,"cn")){
						arr.add(file);
					}
				}
				
				if(arr.size() == 0){
					db_ori_name = dbname;
				}else if(arr.size() == 1){
					if(device.equals("ipad")){
						db_ori_name = dbname;
					}else{
						db_ori_name = arr.get(0);
					}
				}
			}else if(arr.size() == 1){
				db_ori_name = arr.get(0);
			}else{
				// With several tw files the name is built, not picked. On a phone, base
				// xxtebook.db becomes xxtebook.db.tw. followed by the device string; a matching
				// asset must exist, or the copy in createDataBase fails.
				if(device.equals("iphone")){
					db_ori_name = dbname+".tw."+device;
				}else{
					db_ori_name = dbname+".tw";
				}
			}
		}else{
			//otherwise 国际区
			for(String file : dbFiles){
				// Every other language follows the tw pattern with en files, but without a
				// fallback to another language.
				if(hasString(file,"en")){
					arr.add(file);
				}
			}

			if(arr.size() == 0){
				db_ori_name = dbname;
			}else if(arr.size() == 1){
				db_ori_name = arr.get(0);
			}else{
				if(device.equals("iphone")){
					db_ori_name = dbname+".en."+device;
				}else{
					db_ori_name = dbname+".en";
				}
			}
		}

		return db_ori_name;
	}

	public String getLanguageString(){
		String language;
		Locale locale = myContext.getResources().getConfiguration().locale;
		language = locale.getLanguage();
		String country = locale.getCountry().toLowerCase();
		System.out.println("语言："+language + " 国家:" + country);
		// Example: language zh with country TW lowers to tw, becomes zh-TW and maps to tw; zh-HK
		// also maps to tw. zh with any other country stays zh, which is not a map key, so it ends
		// as en, as does every non-Chinese language.
		if ("zh".equals(language)) {    
			if ("cn".equals(country)) {
				language = "zh-CN";
			} else if ("tw".equals(country)) {
				language = "zh-TW";
			}else if ("hk".equals(country)) {
				language = "zh-HK";
			}
		} else if ("en".equals(language)) {
			language = "en";
		} else {
			language = "en";
		}
		if(language != null && !language.equals("")){
			languageMap = new HashMap<String,String>();
			languageMap.put("en", "en");
			languageMap.put("zh-CN", "cn");
			languageMap.put("zh-TW", "tw");
			languageMap.put("zh-HK", "tw");
			if(languageMap.containsKey(language)){
				language = languageMap.get(language);
			}else{
				language = "en";
			}
			System.out.println("转化后:" + language);
		}else{
			language = "en";
		}
		return language;
	}

	public String getDeviceString() {
		String device = "iphone";
		DisplayMetrics dm = new DisplayMetrics();  
		// The context is cast to Activity, so this helper must be built with an Activity or this
		// throws ClassCastException.
		Activity activity = (Activity) myContext;
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		double x = Math.pow(dm.widthPixels,2);
		double y = Math.pow( dm.heightPixels,2);
		// Diagonal in inches from pixels over density-scaled dpi: 1280x800 at density 1.0 gives
		// about 1509 / 160 ≈ 9.4, a tablet; 1080x1920 at density 3 gives about 2203 / 480 ≈ 4.6, a
		// phone.
		double screenSize = Math.sqrt(x + y)/(dm.density * 160);
		
		if (screenSize > 6) {
			System.out.println("getDeviceString() screenSize > 6  平板 ");
			device = "ipad";
		}
		else {
			System.out.println("getDeviceString() screenSize < 6 手机 ");
			device = "iphone";
		}
		return device;
	}

}
