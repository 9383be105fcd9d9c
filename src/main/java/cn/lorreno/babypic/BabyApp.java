/*
 * Sets up process-wide state when the app starts: it configures the image loader and the sharing
 * SDK, hands saved login credentials to the Business singleton, and restores the baby list from
 * private preferences. The list and the auto-login flag are static, so every screen reads the same
 * state. The getters treat the first entry as the current baby and fall back to "", -1 or null.
 * setBabyInfo and setBabyInfos each persist the whole list as JSON under "babylist". The
 * preferences handle is assigned in onCreate, so saving or loading before then throws
 * NullPointerException.
 */
package cn.lorreno.babypic;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import cn.lorreno.babypic.civil.Business;
import cn.lorreno.babypic.civil.data.BabyInfo;
import cn.lorreno.babypic.ultils.PreferencesHelper;
import cn.sharesdk.framework.ShareSDK;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.util.ArrayList;
import java.util.List;

public class BabyApp extends Application{
	/**
	 * Opened in onCreate under the name "appinfo"; saveBabyInfos and loadBabyInfos both
	 * dereference it.
	 */
	private static SharedPreferences shared;
	/**
	 * Made true by initAutoLogin only when both a stored login name and a stored token are
	 * non-empty; Appstart reads it to skip the login screen.
	 */
	private static boolean autoLogin = false;
	/**
	 * Can be null before anything is saved; every getter checks for null before reading index 0.
	 */
	private static List<BabyInfo> mBabyInfos = null;

    @Override
    public void onCreate() {
        super.onCreate();
		
        // load the image loader
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)                                
		.imageScaleType(ImageScaleType.EXACTLY)
		.build();

		// Images decode as RGB_565 (2 bytes a pixel) and loader threads run at priority 3
		// (NORM_PRIORITY 5 minus 2). Only one size per URI stays in memory, connects time out
		// after 5 s and reads after 40 s, and tasks run first in, first out.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.defaultDisplayImageOptions(defaultOptions)
		.threadPriority(Thread.NORM_PRIORITY - 2)
		.denyCacheImageMultipleSizesInMemory()
		.imageDownloader(new BaseImageDownloader(getApplicationContext(),5*1000,40*1000))
		.discCacheFileNameGenerator(new MyMd5FileNameGenerator())
		.tasksProcessingOrder(QueueProcessingType.FIFO)
		.build();
        // Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
		
		// Business is initialized before initAutoLogin, which passes credentials to the same
		// singleton.
		Business.Instance().init(this);
		
		initShareSDK(getApplicationContext());
		
		initAutoLogin();
		
		// Must be assigned before loadBabyInfos reads from it on the next line.
		shared = getSharedPreferences("appinfo", MODE_PRIVATE); 
		loadBabyInfos();
    }

   

	private void initShareSDK(Context context) {
	  ShareSDK.initSDK(context);
	  // Both timeouts are 20000 ms, so ShareSDK connections and reads each give up after 20 s.
	  ShareSDK.setConnTimeout(20000); 
	  ShareSDK.setReadTimeout(20000); 
	}
	
    /**
     * Upsert keyed by babyId. A matching entry is updated in place and keeps its id and list
     * position. An unknown id is appended. Either way the list is persisted.
     */
    public static void setBabyInfo(BabyInfo bi){
    	if(mBabyInfos == null){
    		mBabyInfos = new ArrayList<BabyInfo>();		
    	}
    	
    	if(mBabyInfos.size() == 0)
    	{
    		mBabyInfos.add(bi);
			saveBabyInfos();
			return;
    	}
    		
    	for (BabyInfo baby : mBabyInfos) {  
	    	// The argument object itself is not stored; its profile fields are copied onto the
	    	// matching entry.
	    	if(baby.getBabyId()==bi.getBabyId()){
	    		baby.setBirthday(bi.getBirthday());
	    		baby.setGender(bi.getGender());
	    		baby.setHeadpicdata(bi.getHeadpicdata());
	    		baby.setHeadUrl(bi.getHeadUrl());
	    		baby.setName(bi.getName());
	    		baby.setNickname(bi.getNickname());
	    		baby.setYearOfAnimal(bi.getYearOfAnimal());
	    		saveBabyInfos();
	    		return;
	    	}
    	}  
		
		mBabyInfos.add(bi);
		saveBabyInfos();
    }
    
    public static void setBabyInfos(ArrayList<BabyInfo> bis){
    	// Keeps the caller's list itself, so later changes the caller makes show up here but are
    	// not persisted until the next save.
    	mBabyInfos = bis;
    	saveBabyInfos();
    }
    
    
    public static void saveBabyInfos(){
        SharedPreferences.Editor editor = shared.edit();  
        // The whole list is rewritten on every save; a null list is written as the JSON text null.
        editor.putString("babylist", (new Gson()).toJson(mBabyInfos));
        // commit writes synchronously on the calling thread.
        editor.commit();
    }
    
    public static void loadBabyInfos(){
        // With nothing saved, the default is the empty string. Gson yields null for empty input,
        // so the list stays null until something is set.
        String s = shared.getString("babylist", "");
        mBabyInfos =  (new Gson()).fromJson(s,new TypeToken<List<BabyInfo>>(){}.getType());
    }
    
    /**
     * These getters read the first entry as the current baby and return "" when the list is null
     * or empty.
     */
    public static String getBabyInfo_Name(){
    	return  (mBabyInfos!=null && mBabyInfos.size()>0)?mBabyInfos.get(0).getName():"";
    }
    
    public static String getBabyInfo_Nickname(){
    	return  (mBabyInfos!=null && mBabyInfos.size()>0)?mBabyInfos.get(0).getNickname():"";
    }
	
	public static String getBabyInfo_HeadUrl(){
		return  (mBabyInfos!=null && mBabyInfos.size()>0)?mBabyInfos.get(0).getHeadUrl():"";
    }
	
	/**
	 * True only for a loaded but empty list; a null list, as before any save, gives false.
	 */
	public static boolean getBabyInfo_noBaby(){
		return  (mBabyInfos!=null && mBabyInfos.size()==0);
    }
	
	/**
	 * -1 marks a missing baby here and in getBabyInfo_BirthdaySeconds.
	 */
	public static long getBabyInfo_ID(){
		return  (mBabyInfos!=null && mBabyInfos.size()>0)?mBabyInfos.get(0).getBabyId():-1;
    }
	
	public static long getBabyInfo_BirthdaySeconds(){
		return  (mBabyInfos!=null && mBabyInfos.size()>0)?mBabyInfos.get(0).getBirthdaySeconds():-1;
    }
	
    /**
     * Returns the stored object itself, so changing it alters the list without saving.
     */
    public static BabyInfo getBabyInfo(){
    	return (mBabyInfos!=null && mBabyInfos.size()>0)?mBabyInfos.get(0):null;
    }
    
    private static final String login_name = "login_name";
	private static final String login_token = "login_token";
    /**
     * Needs both name and token non-null and non-empty; otherwise Business gets empty strings and
     * auto-login is off.
     */
    private void initAutoLogin(){
    	String shared_name = PreferencesHelper.getString(BabyApp.this, login_name);
		String token = PreferencesHelper.getString(BabyApp.this, login_token);
		if(shared_name!=null && !shared_name.isEmpty() && token!=null && !token.isEmpty()){
    		autoLogin = true;
    		Business.Instance().SetLoginNameAndToken(shared_name, token);
    	}else{
    		autoLogin = false;
    		Business.Instance().SetLoginNameAndToken("","");
    	}
    }
    
    public static boolean getAutologinStatus(){
    	return autoLogin;
    }
    
    public static void setAutologinStatus(boolean status){
    	autoLogin = status;
    }
    
    /**
     * Returns the preference key "login_name", not the stored login name; getLoginToken likewise
     * returns its key.
     */
    public static String getLoginName(){
    	return login_name;
    }
    public static String getLoginToken(){
    	return login_token;
    }

    
    /**
     * Disk-cache naming ignores the size suffix, so every requested size of one image maps to the
     * same cached file.
     */
    private class MyMd5FileNameGenerator extends Md5FileNameGenerator{
    	@Override
    	public String generate(String imageUri) {
    		return super.generate(cutImageUri(imageUri));
    	}

    	/** Drops the "_WIDTHxHEIGHT" suffix that MemoryCacheUtils.generateKey appends to a URI. */
    	private String cutImageUri(String imageUri) {
    		// Example: "pic.jpg_120x80" becomes "pic.jpg". Only a suffix at the very end matches,
    		// so "pic_120x80.jpg" is left unchanged.
    		return imageUri.replaceFirst("_\\d+x\\d+$", "");
    	}
    }
}
