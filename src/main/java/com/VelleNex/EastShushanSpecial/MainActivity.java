/*
 * Bridges a Unity game to Android: Unity calls its public methods to read device and package data,
 * fetch and install updates, copy assets, crop photos, log analytics events and drive a channel
 * SDK's login, pay and exit. Results go back through UnityPlayer.UnitySendMessage as JSON strings
 * with a "Ret" field, sent to the object name that init or initSDK stored. SDK init is a two-sided
 * handshake: the channel's onResponse and Unity's initSDK each set a flag under the activity's
 * lock, and whichever runs second sends OnInitCallBack. The static SendMessageToUnity holds one
 * message while paused, and onResume delivers it. Lifecycle callbacks are forwarded to
 * SFOnlineHelper.
 */
package com.VelleNex.EastShushanSpecial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.snowfish.cn.ganga.helper.SFOnlineExitListener;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlineInitListener;
import com.snowfish.cn.ganga.helper.SFOnlineLoginListener;
import com.snowfish.cn.ganga.helper.SFOnlinePayResultListener;
import com.snowfish.cn.ganga.helper.SFOnlineUser;
import com.tendcloud.appcpa.TalkingDataAppCpa;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the SDK's login listener in initSDK_FromChannel, so login results arrive in
 * onLoginSuccess, onLoginFailed and onLogout below.
 */
public class MainActivity extends UnityPlayerActivity implements SFOnlineLoginListener{
	
	private static final String TAG = "Unity3DCallback";

	public static final String PackName = "com.VelleNex.EastShushanSpecial";
	//*******************************************************************************	
	static boolean m_bIsWorking;		//当前状态是否是 操作中
	/**
	 * Holds at most one pending message; a second send while paused replaces the first, and
	 * onResume clears it after delivering.
	 */
	static SMTU    m_SMTU;				//是否存在待发送消息	
	//Unity消息传递   就Unity主程序 在非操作中时，同样处理
	public static void SendMessageToUnity(Activity	actSrc,
				 				   		  String			strUnity3DObjName,			//关联 Unity对象名称
				 				   		  String			strCallFunc,				//函数
				 				   		  String			strValue)					//发送的内容
	{
		// Each argument is logged under its own tag, so all three show up even when one is empty.
		Log.d( "MainFinish Static SendMessageToUnity 01" , strUnity3DObjName );
		Log.d( "MainFinish Static SendMessageToUnity 02" , strCallFunc );
		Log.d( "MainFinish Static SendMessageToUnity 03" , strValue );
		
		// m_bIsWorking is set by onResume and cleared by onPause; it starts false, so a send
		// before the first onResume is held too.
		if( m_bIsWorking==true )
		{
			Log.d( "MainFinish Static SendMessageToUnity 04" , "" );
			//-------当前处于操作状态(工作中)
			UnityPlayer.UnitySendMessage(strUnity3DObjName, strCallFunc, strValue);
		}
		else
		{
			Log.d( "MainFinish Static SendMessageToUnity 05" , "" );
			//-------当前处于后台状态（休眠中）把消息暂存，等唤醒了再处理
			m_SMTU = new SMTU();
			// A new SMTU replaces the old one as a whole; actSrc is kept so onResume can finish
			// that activity once the message is delivered.
			m_SMTU.actSrc			= actSrc;
			m_SMTU.strUnity3DObjName= strUnity3DObjName;
			m_SMTU.strCallFunc		= strCallFunc;
			m_SMTU.strValue			= strValue;
		}
	}
	//-------用来处理，未操作时，待发送消息的数据结构(消息都存这里，等唤醒时再发送到Unity)
	static class SMTU
	{
		public Activity	actSrc;					//来源Activity，发送后关闭
		public String	strUnity3DObjName;		//关联 Unity3DUI对象名
		public String	strCallFunc;			//函数
		public String	strValue;				//发送的内容
	}

	/**
	 * Built with no looper argument, so it binds to the thread that constructs the activity and
	 * handleMessage runs there; CopyAssets hands it to CopyThread.
	 */
	public Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			// Only what 100001 is handled; it reports "1.01" as CopyFileProgress to the object
			// CopyAssets recorded, and every other message just goes to super.
			case 100001:
					UnityPlayer.UnitySendMessage(m_strCopyUnityObjName, "CopyFileProgress", "1.01");
					break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Target of the instance SendMessageToUnity; stays empty until init or initSDK sets it.
	 */
	private String mUnity3DObjName = "";
	/**
	 * The download arguments are kept in fields because the dialog and service callbacks read them
	 * later, after StartDownLoadUrl has returned.
	 */
	private String m_fileurl;
	private String m_filePath;
	/**
	 * Subfolder appended to the caller's directory by both ClearAPK and StartDownLoadUrl, e.g.
	 * "/sdcard/game" becomes "/sdcard/game/APK/".
	 */
	private String m_strAPK = "APK/";
	private String m_fileName;

	private String m_strVersion;
	private String m_strFileSize;
	private String m_strFileMd5;
	
	/**
	 * Set in onCreate; GetDeviceId, GetIccId and GetImsi use it, so they must not run before
	 * onCreate.
	 */
	private TelephonyManager mtm;
	
	/**
	 * Non-null once the user accepts the update dialog; from then on StartDownLoadUrl returns -1,
	 * and onDestroy unbinds it.
	 */
	private ServiceConnection sc;

	private String m_strCopyUnityObjName = "";

	/**
	 * Unity may call this from its own thread, so the back-press exit flow is posted to the UI
	 * thread.
	 */
	public void OnQuit(){
		Log.d(TAG,"Unity3DCallback OnQuit...");

		runOnUiThread(new Runnable() {
			public void run() {
				onBackPressed();
			}
		});
	}
	//=========================================================================================
	//返回可用存储空间
	public long GetSdCardFreeSize(){
		// Measures the partition holding Environment.getDataDirectory(), not external storage.
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Free bytes are block size times available blocks, worked in long, e.g. 4096 × 1000 =
		// 4,096,000.
		return blockSize * availableBlocks;	
	}
	
	public String GetVersion(){
		String strVersion = "";
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
			// Gives e.g. "1.2.0-15" for versionName 1.2.0 and versionCode 15; stays empty if the
			// package lookup fails.
			strVersion = pi.versionName + "-" + String.valueOf(pi.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return strVersion;
	}
	
	public String GetDeviceMacID(){
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		// Reads the MAC address from the current Wi-Fi connection info.
		return info.getMacAddress();
	}
	
	public String GetDeviceId(){
		return mtm.getDeviceId();
	}
	
	public String GetIccId(){
		return mtm.getSimSerialNumber();
	}
	
	public String GetImsi(){
		return mtm.getSubscriberId();
	}
	
	public void ClearAPK(String strDir){
		String tmpPath = strDir;
		// Adds a trailing separator so "a/b" and "a/b/" both lead to "a/b/APK/".
		if(!tmpPath.endsWith(File.separator)){
			tmpPath = tmpPath + File.separator;
		}
		// Also overwrites m_filePath, the same field StartDownLoadUrl sets and the service later
		// reads.
		this.m_filePath = tmpPath + m_strAPK; 	
		DownloadFileUtils.deleteDirectory(this.m_filePath,false);
	}
	
	public void Install(String strApkPath,String strMimeType){
		Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens the APK with an ACTION_VIEW intent of the caller's MIME type, leaving it to
        // whichever activity handles that type.
        intent.setDataAndType(Uri.fromFile(new File(strApkPath)), strMimeType);
        startActivity(intent);
	}
	
	public int ExistSDCard() { 
		// Returns 1 only when external storage state is MEDIA_MOUNTED, else 0, as an int Unity can
		// read.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return 1;
		} else {
			return 0; 
		}
	}
	
	public int StartDownLoadUrl(String strUrl,String strDir,String strFileName,String strVersion,String strFileSize,String strFileMd5){
		// Returns -1 once a service connection exists, so a second update cannot start after the
		// user has accepted one.
		if(this.sc!=null) return -1;

		String tmpPath = strDir; 
		if(!tmpPath.endsWith(File.separator)){
			tmpPath = tmpPath + File.separator; 
		}
		this.m_fileurl = strUrl;
		this.m_filePath = tmpPath + m_strAPK;
		this.m_fileName = strFileName;
		this.m_strVersion = strVersion;
		this.m_strFileSize = strFileSize;
		this.m_strFileMd5 = strFileMd5;
		
		// Creates the APK folder, with any missing parents, before the download service needs it.
		File file = new File(this.m_filePath); 
		if (!file.exists()) {
			file.mkdirs();
		} 
    	
		// The dialog is built on the UI thread; this method returns 0 at once, before the user
		// answers.
		MainActivity.this.runOnUiThread(new Runnable(){
			public void run(){
				new AlertDialog.Builder(MainActivity.this).setTitle("升级提示")          
				.setMessage("发现新版本"+ m_strVersion + "/" + m_strFileSize)          
				.setCancelable(false) 
				.setPositiveButton("立刻更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The connection is made only when the user accepts; pressing cancel
						// leaves sc null, so a later call can prompt again.
						sc = new ServiceConnection() {
							public void onServiceConnected(ComponentName className, IBinder obj){
								Log.i(TAG, "Unity3DCallback onServiceConnected..." + obj.toString());
									
								// Turns the binder into the AIDL proxy; any exception from the
								// call leaves nRet at -1, which matches none of the branches
								// below, so nothing is shown.
								IDownloadService dService = IDownloadService.Stub.asInterface(obj);
								int nRet = -1;
								try{
									nRet = dService.StartDownLoadUrl(m_fileurl, m_filePath, m_fileName, m_strVersion, m_strFileMd5);
								}catch (RemoteException e){
									
								}catch(Exception e){

								}
								 
								// 0 means started, 1 already running, 2 no external SD card; each
								// message is posted to the UI thread.
								if(nRet == 0){//开始下载
    								MainActivity.this.runOnUiThread(new Runnable(){
    									public void run(){
    										Toast toast = Toast.makeText(MainActivity.this, "已经开始下载", Toast.LENGTH_LONG);
    										toast.setDuration(Toast.LENGTH_LONG);
    										toast.show();
    									}
    								});
								}else if(nRet == 1){//正在下载
    								MainActivity.this.runOnUiThread(new Runnable(){
    									public void run(){
    										Toast toast = Toast.makeText(MainActivity.this, "已经在下载", Toast.LENGTH_LONG);
    										toast.setDuration(Toast.LENGTH_LONG);
    										toast.show();
    									}
    								});
								}else if(nRet == 2){//无外接sdcard
    								MainActivity.this.runOnUiThread(new Runnable(){
    									public void run(){
    										new AlertDialog.Builder(MainActivity.this)          
    										.setTitle("升级提示")          
    										.setMessage("没有外接sdcard,无法更新")          
    										.setCancelable(false)          
    										.setPositiveButton("确认", new DialogInterface.OnClickListener(){          
    											@Override
    											public void onClick(DialogInterface dialog, int which) {
    												dialog.cancel();     
    											}       
    										}).show();
    									}
    								});
								}
							}

							public void onServiceDisconnected(ComponentName arg0){}  			
						};
						 
						// Starts the service before binding, so it keeps running even after the
						// binding is released; setPackage limits the action to this app's own
						// service.
						Intent intent = new Intent("com.VelleNex.EastShushanSpecial.IDownloadService");
						intent.setPackage(getPackageName());
						MainActivity.this.getApplicationContext().startService(intent); 
						// Binds through the application context, the same context onDestroy
						// unbinds through.
						MainActivity.this.getApplicationContext().bindService(intent, sc, Context.BIND_AUTO_CREATE);
					}           
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();		
					}              
				}).show();
			}
		});
		// 0 only means the dialog was queued, not that a download began.
		return 0;
	}
	
	/**
	 * Copies one asset on a worker thread; progress comes back through mHandler, which sends it to
	 * strObjName.
	 */
	public void CopyAssets(String assetPath,String savePath,String strObjName){
		this.m_strCopyUnityObjName = strObjName;

		// Wraps the single path in a one-element array because CopyThread takes a list.
		String[] FileList = new String[1];
		FileList[0] = assetPath;
		
        Thread t = new Thread(new CopyThread(FileList,savePath,mHandler));  
        t.start();
	}
	public void PhotoCut(String strParam_Caller,
						 String strParam_BaseType,
						 String strParam_SavePath,
						 String strParam_SizeX,
						 String strParam_SizeY){
		Log.d("MainActivity", "Start PhotoCut");
		
		// Crop parameters are passed as string extras to PhotoCutActivity, together with the
		// current target object name.
		Intent intent = new Intent(getApplicationContext(),PhotoCutActivity.class);
		intent.putExtra("strUnity3DObjName", mUnity3DObjName);
		intent.putExtra("strParam_Caller", strParam_Caller);
		intent.putExtra("strParam_BaseType", strParam_BaseType);
		intent.putExtra("strParam_SavePath", strParam_SavePath);
		intent.putExtra("strParam_SizeX", strParam_SizeX);
		intent.putExtra("strParam_SizeY", strParam_SizeY);
         
		startActivity(intent); 
 	}
	public String GetMetaData(String strName){
		String strRet = "";
		try {
            ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            // Bundle.getString returns null when the key is absent; if the package lookup fails,
            // the result stays empty.
            strRet = appInfo.metaData.getString(strName);  
            
            Log.d( "GetMetaData " , "Success : " + strName + " -> " + strRet);
        } catch (PackageManager.NameNotFoundException e) {  
            e.printStackTrace();  
            
            Log.d( "GetMetaData " , "Failed : " + strName);
        }
		return strRet;
	}
	//=========================================================================================
	public void _aInit(String appId,String channelId){
		// System.out.print adds no newline, so these markers run together in standard output.
		System.out.print("#### talkingData _aInit");
		TalkingDataAppCpa.init(this.getApplicationContext(), appId, channelId);
	}
	
	public void _aOnRegister(String accountId){
		System.out.print("#### talkingData _aOnRegister");	
		TalkingDataAppCpa.onRegister(accountId);
	}
	
	public void _aOnLogin(String accountId){
		System.out.print("#### talkingData _aOnLogin");
		TalkingDataAppCpa.onLogin(accountId);
	}
	
	public void _aOnCreateRole(String roleName){
		System.out.print("#### talkingData _aOnCreateRole");
		TalkingDataAppCpa.onCreateRole(roleName);
	}
	
	public void _aOnPay(String transactionID,String packageID,int amount,String currencyType,String channelId){
		System.out.print("#### talkingData _aOnPay");
		TalkingDataAppCpa.onPay(transactionID, packageID, amount, currencyType, channelId);
	}
	public void _aOnCustEvent(int eventId){
		System.out.print("#### talkingData _aOnCustEvent");
		// Ids 1 to 10 map to the matching onCustEvent method; any other id is ignored.
		switch(eventId){
		case 1:
			TalkingDataAppCpa.onCustEvent1();
			break;
		case 2:
			TalkingDataAppCpa.onCustEvent2();
			break;
		case 3:
			TalkingDataAppCpa.onCustEvent3();
			break;
		case 4:
			TalkingDataAppCpa.onCustEvent4();
			break;
		case 5:
			TalkingDataAppCpa.onCustEvent5();
			break;
		case 6:
			TalkingDataAppCpa.onCustEvent6();
			break;
		case 7:
			TalkingDataAppCpa.onCustEvent7();
			break;
		case 8:
			TalkingDataAppCpa.onCustEvent8();
			break;
		case 9:
			TalkingDataAppCpa.onCustEvent9();
			break;
		case 10:
			TalkingDataAppCpa.onCustEvent10();
			break;
		}
	}
	//=========================================================================================

	//********************************************************************************************************************************************
	//-------刚进入后台，设置全局变量标志，等唤醒时，判断这个变量用来操作 “待发送消息”
	 protected void onPause(){
		 Log.d( "MainActivity" , "onPause" );
		 super.onPause();
		 SFOnlineHelper.onPause(this);
		 
		 // Cleared after the SDK call, so static sends from here on are held until the next
		 // onResume.
		 m_bIsWorking = false;
	 }
	//-------设置当前状态为 可操作状态，并发送待发送数据
	 protected void onResume(){
		 Log.d( "MainActivity" , "onResume" );
		 super.onResume();
		 SFOnlineHelper.onResume(this);
		 m_bIsWorking = true;
		 // Delivers the held message and finishes the activity that sent it; the sender must pass
		 // a non-null actSrc.
		 if( m_SMTU!=null )
		 {
			 UnityPlayer.UnitySendMessage(m_SMTU.strUnity3DObjName, m_SMTU.strCallFunc, m_SMTU.strValue );
			 m_SMTU.actSrc.finish();
			 m_SMTU = null;
		 }
	 }
	//********************************************************************************************************************************************
	 
	public void onCreate(Bundle onSavedInstanceState){
		super.onCreate(onSavedInstanceState);
		Log.d( "MainActivity" , "onCreate 01" );
		// Read before the SDK init starts, so the telephony getters work once onCreate is done.
		mtm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		
		
		Log.d( "MainActivity" , "onCreate 02" );
		// Starts the channel SDK init here, so its onResponse may come before or after Unity calls
		// initSDK.
		initSDK_FromChannel();
	}
	
	/**
	 * Sends {"Ret":"Success","channelid":...} from the meta-data key com.ww.channelid, or
	 * {"Ret":"Failed"}; if the package lookup fails on success, "{}" is sent.
	 */
	void DoInitCallBackToUnity( boolean bIsSucc )
	{
			JSONObject objRet = new JSONObject();
			if( bIsSucc==true )
			{
				try 
				{
					ApplicationInfo appInfo = getPackageManager().getApplicationInfo(
							getPackageName(), PackageManager.GET_META_DATA);
					try {
						objRet.put("Ret", "Success");

						objRet.put("channelid", appInfo.metaData.getString("com.ww.channelid"));
					} catch (JSONException e) {
						e.printStackTrace();
					} 
				} 
				catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				
			}
			else
			{
				try {
					objRet.put("Ret", "Failed");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Uses the instance sender, which does not hold messages while paused.
			SendMessageToUnity("OnInitCallBack",objRet.toString());
	}
	
	/**
	 * gameId and gameKey are only logged. If onResponse already ran with "success", this sends
	 * Success at once; if it has not run yet, only the flag is set and onResponse sends the result
	 * later. The lock ensures exactly one side sends.
	 */
	public synchronized void initSDK(String gameId,String gameKey,String strObjName){
		Log.d( "MainActivity" , "initSDK: "+gameId+" "+gameKey + " " + strObjName );
		mUnity3DObjName = strObjName;
		m_bInitSDK_FromUnity = true;
				
		if( m_bInitSDK_FromChannel_OnResponse==true )
		{
			if( m_bInitSDK_FromChannel_OnResponse_Succ==true )
			{
				Log.d( "initSDK_FromUnity" , "Success [m_bInitSDK_FromChannel_OnResponse True] [m_bInitSDK_FromChannel_Succ True] ");			
				DoInitCallBackToUnity(true);
			}
			else
			{
				Log.d( "initSDK_FromUnity" , "Success [m_bInitSDK_FromChannel_OnResponse True] [m_bInitSDK_FromChannel_Succ False] ");
				DoInitCallBackToUnity(false);
			}
		}
		else
		{
			Log.d( "initSDK_FromUnity" , "Success [m_bInitSDK_FromChannel_OnResponse False]");
		}
	}
	
	// Sends to the object that init or initSDK named, at once, even while paused.
	void SendMessageToUnity(String strCallFunc, String strValue)
	{
		Log.d( "MainActivity" , "SendMessageToUnity : " + mUnity3DObjName + " , " + strCallFunc + " , " + strValue);
		UnityPlayer.UnitySendMessage(mUnity3DObjName, strCallFunc, strValue);
	}
	
	/**
	 * Only sets the target object; unlike initSDK it takes no part in the init handshake.
	 */
	public void init(String strObjName){
		Log.d( "MainActivity" , "init: "+strObjName );
		mUnity3DObjName = strObjName;
	}
	
	public void login(){
		
		Log.d( "MainActivity" , "login 01" );
		// Results arrive through the listener set in initSDK_FromChannel, not through a return
		// value.
		SFOnlineHelper.login(this, "Login");
		Log.d( "MainActivity" , "login 02" );
	}
	
	public void logout(){
		Log.d( "MainActivity" , "logout 01" );
		SFOnlineHelper.logout(this, "LoginOut");
		Log.d( "MainActivity" , "logout 02" );
	}
	
	@Override
	public void onBackPressed(){
		Log.d( "MainActivity" , "onBackPressed" );
		
		// The SDK may show its own exit screen and report through onSDKExit, or call
		// onNoExiterProvide so this app shows MakeExit.
		SFOnlineHelper.exit(this, new SFOnlineExitListener() {
			
			//当结果返回为true时退出游戏
			@Override
			public void onSDKExit(boolean b) {
				if (b) {
					//退出游戏代码
					MainActivity.this.finish();
					// finish alone leaves the process running; killProcess ends it right away, so
					// nothing after it runs.
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
			
			//当渠道不需要退出界面时回调此方法
			@Override
			public void onNoExiterProvide() {
				//弹出自己的退出确认框
				MakeExit();
			}
		});
		
	}
	
	void MakeExit(){
		// Must run on the UI thread; it is reached through onBackPressed, which OnQuit and
		// onKeyDown invoke there.
		new AlertDialog.Builder(MainActivity.this)          
		.setTitle( MainActivity.this.getString(R.string.Exit_Title))          
		.setMessage(MainActivity.this.getString(R.string.Exit_Desc))          
		.setCancelable(false)          
		.setPositiveButton(MainActivity.this.getString(R.string.Exit_Yes), new DialogInterface.OnClickListener() {          
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MainActivity.this.finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}          
		})         
		.setNegativeButton(MainActivity.this.getString(R.string.Exit_No), new DialogInterface.OnClickListener() {          
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}              
		}).show();
	}
	
	@Override
	protected void onStop(){
		Log.d( "MainActivity" , "onStop" );
		super.onStop();
		SFOnlineHelper.onStop(this);
	}
	
	@Override
	protected void onRestart(){
		Log.d( "MainActivity" , "onRestart" );
		super.onRestart();
		SFOnlineHelper.onRestart(this);
	}
	
	@Override
	public void onDestroy() {
		Log.d( "MainActivity" , "onDestroy" );
		super.onDestroy();
		SFOnlineHelper.onDestroy(this);
		// The download service binding is released with the activity that made it.
		if(this.sc != null) {
			this.getApplicationContext().unbindService(sc);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		Log.d(TAG,"Unity3DCallback onKeyDown..." + keyCode);
		// The back key is consumed and sent to the same SDK exit flow; other keys go to Unity's
		// handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void pay(String orderType,
					String productId,
					String money,
					String productName,
					String productDesc)
	{
		Log.d( "MainActivity" , "pay:" + orderType + "," + productId + "," + money + "," + productName + "," +productDesc);
		// orderType and money arrive as strings; a non-numeric value throws NumberFormatException
		// before the SDK is called. Success and failure each send OnPayCallBack with only Ret.
		SFOnlineHelper.pay(this, Integer.parseInt(orderType), productId, Integer.parseInt(money), productName, productDesc, new SFOnlinePayResultListener() {
			
			@Override
			public void onSuccess(String status) {
				Log.d( "MainActivity" , "pay onSuccess :" + status);
				JSONObject objRet = new JSONObject();
				try {
					objRet.put("Ret", "Success");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				SendMessageToUnity("OnPayCallBack",objRet.toString());
			}
			
			@Override
			public void onOderNo(String orderNo) {
				Log.d( "MainActivity" , "pay onOderNo :" + orderNo);
			}
			
			@Override
			public void onFailed(String status) {
				Log.d( "MainActivity" , "pay onFailed :" + status);
				JSONObject objRet = new JSONObject();
				try {
					objRet.put("Ret", "Failed");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				SendMessageToUnity("OnPayCallBack",objRet.toString());
			}
		});
	}
	
	public void setData(String key,String data)
	{
		Log.d( "MainActivity" , "setData : " + key + " , " + data);
		SFOnlineHelper.setData(this, key, data);
	}
	
	public void setRoleData(String roleId,String roleName, String roleLevel, String zoneId, String zoneName)
	{
		Log.d( "MainActivity" , "setRoleData : " + roleId + " , " + roleName + " , " + roleLevel + " , " + zoneId + " , " + zoneName);
		SFOnlineHelper.setRoleData(this, roleId, roleName, roleLevel, zoneId, zoneName);
	}

	
	@Override
	public void onLoginSuccess(SFOnlineUser sfOnlineUser, Object customParams) {
		Log.d( "MainActivity" , "onLoginSuccess:, " + customParams);

		JSONObject objRet = new JSONObject();
		try {
			objRet.put("Ret", "Success");
			objRet.put("getChannelId",sfOnlineUser.getChannelId());
			objRet.put("getChannelUserId",sfOnlineUser.getChannelUserId());
			objRet.put("getId",Long.toString(sfOnlineUser.getId()));
			objRet.put("getProductCode",sfOnlineUser.getProductCode());
			objRet.put("getToken",sfOnlineUser.getToken());
			objRet.put("getUserName",sfOnlineUser.getUserName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		SendMessageToUnity("OnLoginCallBack",objRet.toString());
	}

	@Override
	public void onLogout(Object customParams) {
		Log.d( "MainActivity" , "onLogout:" + customParams );
		JSONObject objRet = new JSONObject();
		try {
			objRet.put("Ret", "Success");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		SendMessageToUnity("OnLoginOutCallBack",objRet.toString());
	}

	@Override
	public void onLoginFailed(String reason, Object customParams) {
		Log.d( "MainActivity" , "onLoginFailed:" + reason + ", " + customParams);
		JSONObject objRet = new JSONObject();
		try {
			objRet.put("Ret", "Failed");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SendMessageToUnity("OnLoginCallBack",objRet.toString());
	}

	/**
	 * Handshake flags, read and written only under the activity's lock by initSDK and onResponse.
	 */
	boolean m_bInitSDK_FromChannel_OnResponse = false;
	boolean m_bInitSDK_FromChannel_OnResponse_Succ = false;
	boolean m_bInitSDK_FromUnity=false;
	private void initSDK_FromChannel() {
		Log.d( "MainActivity" , "initSDK_FromChannel" );
		
		SFOnlineHelper.onCreate(this, new SFOnlineInitListener() {
          
            @Override
            public void onResponse(String status, String msg) {
                Log.d( "initSDK_FromChannel" , "onResponse | " + status+" | "+msg );
                // Unity calls initSDK on its own thread, so both sides hold the activity's lock.
                synchronized (MainActivity.this) {
                    m_bInitSDK_FromChannel_OnResponse = true;
                    // Status is matched ignoring case. Any other value marks the response received
                    // but failed and sends nothing; a later initSDK then sends Failed, but if
                    // Unity had already called, no result is ever sent.
                    if(status.equalsIgnoreCase("success"))
                    {
                    	m_bInitSDK_FromChannel_OnResponse_Succ =true;
                	
                    	if( m_bInitSDK_FromUnity==true )
                    	{
                    		Log.d( "initSDK_FromChannel" , "onResponse Success [m_bInitSDK_FromUnity True]");
                    		//---已经从Unity里调用了Init
                    		DoInitCallBackToUnity( true );
                    	}
                    	else
                    	{
                    		//---未从Unity里调用了Init
                    		Log.d( "initSDK_FromChannel" , "onResponse Success [m_bInitSDK_FromUnity False]");
                    	}
                    }
                    else if( status.equalsIgnoreCase("fail") )
                    {	
                    	m_bInitSDK_FromChannel_OnResponse_Succ = false;
                	
                    	if( m_bInitSDK_FromUnity==true )
                    	{
                    		Log.d( "initSDK_FromChannel" , "onResponse Failed [m_bInitSDK_FromUnity True]");
                    		//---已经从Unity里调用了Init
                    		DoInitCallBackToUnity( false );
                    	}
                    	else
                    	{
                    		//---未从Unity里调用了Init
                    		Log.d( "initSDK_FromChannel" , "onResponse Failed [m_bInitSDK_FromUnity False]");
                    	}
                    }
                    else
                    {
                    	Log.d( "initSDK_FromChannel" , "onResponse Failed [Unknow]" );
                    	m_bInitSDK_FromChannel_OnResponse_Succ = false;
                    }
                }
            }
        });
		
    	// Registers this activity for login results right after the SDK init is requested.
    	SFOnlineHelper.setLoginListener(this,this);
	} 

}
