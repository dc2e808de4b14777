/*
 * Connects a Unity game to a channel SDK for init, login, payment and exit, plus device queries,
 * an update download service, asset copying and analytics events. Unity calls the public methods,
 * and results go back as JSON strings through UnityPlayer.UnitySendMessage to the object name
 * stored by init or initSDK. SDK init completes only when both Unity's initSDK call and the SDK's
 * init response have arrived, in either order, under the activity's lock. Lifecycle callbacks are
 * forwarded to the SDK and toggle the static m_bIsWorking flag. That flag decides whether the
 * static SendMessageToUnity delivers at once or parks one message until onResume.
 */
package com.solnovex.ssqyl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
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
 * Registered with the SDK as its login listener in initSDK_FromChannel, so onLoginSuccess,
 * onLoginFailed and onLogout are called on this activity.
 */
public class MainActivity extends UnityPlayerActivity implements SFOnlineLoginListener{
	
	public static final String PackName = "com.solnovex.ssqyl";
	/**
	 * Target Unity object for the instance SendMessageToUnity; init or initSDK sets it, so one of
	 * them must run before any callback can reach the game.
	 */
	private String mUnity3DObjName = "";
	/**
	 * Obtained in onCreate; GetDeviceId, GetIccId and GetImsi dereference it, so they need
	 * onCreate to have run first.
	 */
	private TelephonyManager mtm;
	/**
	 * Subfolder appended to each save path by ClearAPK and StartDownLoadUrl, e.g. "/sdcard/game"
	 * becomes "/sdcard/game/APK/".
	 */
	private String m_strAPK = "APK/";
	/**
	 * Download parameters are copied here by StartDownLoadUrl so the dialog and the later service
	 * callback can read them; the file size appears only in the dialog text and is not passed to
	 * the service.
	 */
	private String m_filePath;
    private String m_fileurl;
	private String m_fileName;
	private String m_strVersion;
	private String m_strFileSize;
	private String m_strFileMd5;
	/**
	 * Non-null once the user confirms an update; StartDownLoadUrl then refuses further requests
	 * with -1, and onDestroy unbinds it.
	 */
	private ServiceConnection sc;
	/**
	 * Unity object that receives copy progress; each CopyAssets call overwrites it.
	 */
	private String m_strCopyUnityObjName = "";	
	private static final String TAG = "Unity3DCallback";

	/**
	 * Static so the static SendMessageToUnity can test it; true between onResume and onPause.
	 */
	static boolean m_bIsWorking = false;

	/**
	 * One message held for Unity while the activity is paused, together with the activity that
	 * sent it, which onResume finishes after delivery.
	 */
	static class SMTU
	{
		public Activity actSrc;
		public String strUnity3DObjName;
		public String strCallFunc;
		public String strValue;
	}
	
	/**
	 * Holds at most one pending message; a second call while paused replaces the first.
	 */
	static SMTU m_SMTU;
	
	/**
	 * Needs no instance, so another activity can call it; sends at once when resumed, otherwise
	 * parks the message in m_SMTU.
	 */
	public static void SendMessageToUnity(Activity actSrc, String powner, String pfunc, String pmesg)
	{
		Log.d("MainFinish Static SendMessageToUnity 01", powner);
		Log.d("MainFinish Static SendMessageToUnity 02", pfunc);
		Log.d("MainFinish Static SendMessageToUnity 03", pmesg);
		
		if ( m_bIsWorking )
		{
			Log.d("MainFinish Static SendMessageToUnity 04", "");
			UnityPlayer.UnitySendMessage(powner, pfunc, pmesg);
		}
		else
		{
			// Unity is paused: keep the message until onResume delivers it
			Log.d("MainFinish Static SendMessageToUnity 05", "");
			m_SMTU = new SMTU();
			m_SMTU.actSrc = actSrc;
			m_SMTU.strUnity3DObjName = powner;
			m_SMTU.strCallFunc = pfunc;
			m_SMTU.strValue = pmesg;
		}
	}
	
	/**
	 * Sets only the callback target; unlike initSDK it takes no part in the init handshake.
	 */
	public void init(String gameObjectName){
		Log.d("MainActivity", "init: " + gameObjectName);
		mUnity3DObjName = gameObjectName;
	}

	/**
	 * Handshake flags: the first two are set by the SDK's init response, the third by Unity's
	 * initSDK; whichever side arrives second sends OnInitCallBack.
	 */
	boolean m_bInitSDK_FromChannel_OnResponse = false;
	boolean m_bInitSDK_FromChannel_OnResponse_Succ = false;
	boolean m_bInitSDK_FromUnity = false;

	/**
	 * Called from onCreate; registers the init listener and then this activity as the login
	 * listener.
	 */
	private void initSDK_FromChannel()
	{		
		Log.d("MainActivity","initSDK_FromChannel");

		SFOnlineHelper.onCreate(MainActivity.this, new SFOnlineInitListener() {

			@Override
			public void onResponse(String arg1, String arg2) {
				Log.d("initSDK_FromChannel","onResponse | "+arg1+" | "+arg2);

				// Unity calls initSDK on its own thread, so both sides hold the activity's lock.
				synchronized (MainActivity.this) {
					m_bInitSDK_FromChannel_OnResponse = true;
				
					// Only "success" or "fail", in any letter case, can trigger a callback; any
					// other response records failure silently, so Unity hears Failed only if
					// initSDK comes later.
					if(arg1.equalsIgnoreCase("success"))
					{
						m_bInitSDK_FromChannel_OnResponse_Succ = true;

						if (m_bInitSDK_FromUnity)
						{
							Log.d("initSDK_FromChannel", "onResponse Success [m_bInitSDK_FromUnity True]");
							DoInitCallBackToUnity(true);
						}
						else
						{
							Log.d("initSDK_FromChannel", "onResponse Success [m_bInitSDK_FromUnity False]");
						}
						
					}else if(arg1.equalsIgnoreCase("fail"))
					{
						m_bInitSDK_FromChannel_OnResponse_Succ = false;

						if (m_bInitSDK_FromUnity)
						{
							Log.d("initSDK_FromChannel", "onResponse Failed [m_bInitSDK_FromUnity True]");
							DoInitCallBackToUnity(false);
						}
						else
						{
							Log.d("initSDK_FromChannel", "onResponse Failed [m_bInitSDK_FromUnity False]");
						}
					
					}
					else
					{
						Log.d("initSDK_FromChannel", "onResponse Failed [Unknow]");
						m_bInitSDK_FromChannel_OnResponse_Succ = false;
					}
				}
			}
		});		
		// Routes login results to onLoginSuccess, onLoginFailed and onLogout on this activity.
		SFOnlineHelper.setLoginListener(MainActivity.this, this);
	}

	/**
	 * Builds {"Ret":"Success","channelid":value} or {"Ret":"Failed"}; if the package lookup fails,
	 * the success branch sends an empty JSON object "{}".
	 */
	void DoInitCallBackToUnity(boolean bRet)
	{
		JSONObject json0 = new JSONObject();
		if (bRet )
		{
			ApplicationInfo appInfo = null;
			try {
				appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);

				try {
					json0.put("Ret", "Success");
					// Reads the com.channelid entry from the application's manifest meta-data.
					json0.put("channelid",appInfo.metaData.getString("com.channelid"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} 		
		}
		else
		{
			try {
				json0.put("Ret", "Failed");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Both callers reach here only after initSDK has run, so mUnity3DObjName already holds
		// Unity's object name.
		SendMessageToUnity("OnInitCallBack", json0.toString());
	}
	
	
	/**
	 * Synchronized with the listener block in initSDK_FromChannel, so this flag test and the SDK's
	 * flag writes cannot interleave. Example: if the SDK already answered success, both flags are
	 * true and Success is sent at once; if it has not answered, this call only records the
	 * request.
	 */
	public synchronized void initSDK(final String arg1,final String arg2,String gameObjectName){//初始化SDK
		Log.d("MainActivity","initSDK: "+arg1+" "+arg2+" "+gameObjectName);
		
		mUnity3DObjName = gameObjectName;
		m_bInitSDK_FromUnity = true;

		if ( m_bInitSDK_FromChannel_OnResponse )
		{			
			if(m_bInitSDK_FromChannel_OnResponse_Succ)
			{
				Log.d("initSDK_FromUnity", "Success [m_bInitSDK_FromChannel_OnResponse True] [m_bInitSDK_FromChannel_Succ True] ");
				DoInitCallBackToUnity(true);
			}
			else
			{
				Log.d("initSDK_FromUnity", "Success [m_bInitSDK_FromChannel_OnResponse True] [m_bInitSDK_FromChannel_Succ False] ");
				DoInitCallBackToUnity(false);
			}
		}
		else
		{
			Log.d("initSDK_FromUnity", "Success [m_bInitSDK_FromChannel_OnResponse False]");
		}
	}
	
	/**
	 * The outcome arrives later through the login listener methods, not as a return value.
	 */
	public void login(){
		Log.d("MainActivity","login 01");
		SFOnlineHelper.login(MainActivity.this,"Login");
		Log.d("MainActivity","login 02");
	}
	
	public void logout(){
		Log.d("MainActivity","logout 01");
		SFOnlineHelper.logout(MainActivity.this,"LoginOut");
		Log.d("MainActivity","logout 02");
	}
	
	public void pay(String price,String productName,String count,String productInfoId,String productExt){
		Log.d("MainActivity", "pay:"+price+","+productName+","+count+","+productInfoId+","+productExt);
		// price and count must be decimal integer strings such as "600" and "1"; anything else
		// throws NumberFormatException before the SDK is called.
		int productPrice = Integer.parseInt(price);
		int productCount = Integer.parseInt(count);
		SFOnlineHelper.pay(this,productPrice,productName,productCount, productInfoId, productExt, new SFOnlinePayResultListener() {
			
			@Override
			public void onSuccess(String arg0) {
				Log.d("MainActivity", "pay onSuccess :"+arg0);
				JSONObject json0 = new JSONObject();
				try {
					json0.put("Ret", "Success");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				SendMessageToUnity("OnPayCallBack", json0.toString());
			}
			
			@Override
			public void onOderNo(String arg0) {
				Log.d("MainActivity", "pay onOderNo :"+arg0);
			}
			
			@Override
			public void onFailed(String arg0) {
				Log.d("MainActivity", "pay onFailed :"+arg0);
				JSONObject json0 = new JSONObject();
				try {
					json0.put("Ret", "Failed");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				SendMessageToUnity("OnPayCallBack", json0.toString());
			}
		});
	}
	
	public void setData(String key,String value)
	{
		Log.d("MainActivity", "setData : "+key+" , "+value);
		SFOnlineHelper.setData(this, key, value);
	}
	
	public void setRoleData(String roleId,String roleName,String roleLevel,String zoneId,String zoneName)
	{
		Log.d("MainActivity", "setRoleData : "+roleId+" , "+roleName+" , "+roleLevel+" , "+zoneId+" , "+zoneName);
		SFOnlineHelper.setRoleData(this, roleId, roleName, roleLevel, zoneId, zoneName);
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
    
	/**
	 * Returns the address reported in the Wi-Fi manager's current connection info.
	 */
	public String GetDeviceMacID() {    
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);   
		WifiInfo info = wifi.getConnectionInfo(); 
		return info.getMacAddress();
    }
	
	/**
	 * Measures the partition of Environment.getDataDirectory() as block size times available
	 * blocks, e.g. 4096-byte blocks with 250000 free give 1,024,000,000 bytes; the product is a
	 * long, so large partitions stay in range.
	 */
	public long GetSdCardFreeSize() {
		File file = Environment.getDataDirectory();
		StatFs statFs = new StatFs(file.getPath());
		long blockSize = statFs.getBlockSize();
		long availableBlocks = statFs.getAvailableBlocks();
		return blockSize * availableBlocks;
	}
	
	/**
	 * Returns 1 only for MEDIA_MOUNTED; a read-only mount or any other state returns 0.
	 */
	public int ExistSDCard() {  
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {  
			return 1;
			
		} else
			return 0;
	}
	
	/**
	 * Adds a trailing separator if missing, then deletes the APK subfolder under it; this also
	 * overwrites m_filePath, which downloads read.
	 */
	public void ClearAPK(String savePath){
		if(savePath.endsWith(File.separator)==false){
			savePath = savePath+File.separator;
		}
		m_filePath = savePath+m_strAPK;
		
		DownloadFileUtils.deleteDirectory(m_filePath,false);
	}
	
	
	/**
	 * Returns -1 if an update binding already exists, otherwise 0 right after queuing the dialog;
	 * the download outcome is shown to the user, not returned.
	 */
	public int StartDownLoadUrl(String url,String savepath,String filename
			,String strVersion,String strFileSize,String strFileMd5 ) {

		if(sc!=null){
			return -1;
		}
		
		if(savepath.endsWith(File.separator)==false){
			savepath = savepath+File.separator;
		}
		//url:地址  savepath:保存路径
		m_fileurl = url;
		m_filePath =savepath+m_strAPK;
		m_fileName = filename;
		m_strVersion = strVersion;
		m_strFileSize = strFileSize;
		m_strFileMd5 = strFileMd5;
		
		
		File file = new File(m_filePath );
		// Creates the whole directory chain so the service can write into it.
		if(!file .exists()){
			file.mkdirs();
		}
		
        // Dialogs must be built on the UI thread, while Unity calls this method from its own
        // thread.
        runOnUiThread(new Runnable() {
            public void run() {
		new AlertDialog.Builder(MainActivity.this)
				.setTitle("升级提示")
				.setMessage("发现新版本"+m_strVersion+"/"+m_strFileSize)
				.setCancelable(false)
				.setPositiveButton("立刻更新",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								// Assigned only when the user confirms; cancelling leaves sc null,
								// so a later call can show the dialog again.
								sc = new ServiceConnection() {

									@Override
									public void onServiceConnected(
											ComponentName name, IBinder service) {
										Log.i(TAG,
												"Unity3DCallback onServiceConnected..."
														+ service.toString());
										// Wraps the binder in the IDownloadService interface so
										// the call below goes to the service.
										IDownloadService ids = IDownloadService.Stub
		                                        .asInterface(service); 
										try {
											int ret = ids.StartDownLoadUrl(
													m_fileurl,
													m_filePath,
													m_fileName,
													m_strVersion,
													m_strFileMd5);
											// Service result codes: 0 and 1 each show a toast, 2
											// shows a dialog, and any other value shows nothing.
											if(ret==0){
												runOnUiThread(new Runnable() {
												
													public void run() {
														Toast toast = Toast
																.makeText(
																		MainActivity.this,
																		"已经开始下载",
																		Toast.LENGTH_LONG);
														toast.setDuration(Toast.LENGTH_LONG);
														toast.show();
													}
												});
											}else if(ret==1){
												runOnUiThread(new Runnable() {

													public void run() {
														Toast toast = Toast
																.makeText(
																		MainActivity.this,
																		"已经在下载",
																		Toast.LENGTH_LONG);
														toast.setDuration(Toast.LENGTH_LONG);
														toast.show();
													}
												});
											}else if(ret == 2){
												runOnUiThread(new Runnable() {

													public void run() {
														new AlertDialog.Builder(
																MainActivity.this)
																.setTitle("升级提示")
																.setMessage(
																		"没有外接sdcard,无法更新")
																.setCancelable(
																		false)
																.setPositiveButton(
																		"确认",
																		new DialogInterface.OnClickListener() {
																			public void onClick(
																					DialogInterface dialog,
																					int which) {
																				dialog.cancel();
																			}
																		}).show();
													}
												});
											}
										} catch (RemoteException e) {

										} catch (Exception e) {

										}
									}

									@Override
									public void onServiceDisconnected(
											ComponentName name) {

									}
								};

								// The service's action, held to this app's own package.
								// startService comes before bindService so the service is
								// started, not only bound.
								Intent in = new Intent(
										"com.solnovex.ssqyl.IDownloadService");
								in.setPackage(getPackageName());
								getApplicationContext().startService(in);
								getApplicationContext().bindService(in, sc,
										Service.BIND_AUTO_CREATE);

							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				}).show();
            }
        });
		return 0;
	}
	
	/**
	 * Unlike the static overload, this sends even while paused and never queues.
	 */
	void SendMessageToUnity(String pfunc, String pmesg)
	{
		Log.d("MainActivity", "SendMessageToUnity : "+mUnity3DObjName+" , "+pfunc+" , "+pmesg);
		UnityPlayer.UnitySendMessage(mUnity3DObjName, pfunc, pmesg);
	}
	
	/**
	 * Passes the crop parameters, plus the current callback object name, to PhotoCutActivity as
	 * string extras.
	 */
	public void PhotoCut(String strParam_Caller,String strParam_BaseType,String strParam_SavePath,
			String strParam_SizeX,String strParam_SizeY)
	{
		Log.d("MainActivity","Start PhotoCut");
		Context context = getApplicationContext();
	    Intent intent = new Intent(context,PhotoCutActivity.class);
	    intent.putExtra("strUnity3DObjName",  mUnity3DObjName);
	    intent.putExtra("strParam_Caller",    strParam_Caller);
	    intent.putExtra("strParam_BaseType",  strParam_BaseType);
	    intent.putExtra("strParam_SavePath",  strParam_SavePath);
	    intent.putExtra("strParam_SizeX",     strParam_SizeX);
	    intent.putExtra("strParam_SizeY",     strParam_SizeY);
	    startActivity(intent);
	}	
		
	
	
	/**
	 * Sends {"Ret":"Failed"} to OnLoginCallBack; the SDK's arguments are only logged.
	 */
	@Override//SFOnlineLoginListener
	public void onLoginFailed(String arg0, Object arg1) {
		Log.d("MainActivity","onLoginFailed:"+arg0+", "+arg1);
		
		JSONObject json0 = new JSONObject();
		try {
			json0.put("Ret", "Failed");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		SendMessageToUnity("OnLoginCallBack", json0.toString());
		
	}
	/**
	 * Sends Ret plus the user's channel id, channel user id, numeric id as a string, product code,
	 * token and user name, each keyed by its getter's name.
	 */
	@Override//SFOnlineLoginListener
	public void onLoginSuccess(SFOnlineUser arg0, Object arg1) {
		Log.d("MainActivity","onLoginSuccess:, "+arg1);
		JSONObject json0 = new JSONObject();
		try {
			json0.put("Ret", "Success");
			json0.put("getChannelId",arg0.getChannelId());
			json0.put("getChannelUserId", arg0.getChannelUserId());
			json0.put("getId", Long.toString(arg0.getId()));
			json0.put("getProductCode", arg0.getProductCode());
			json0.put("getToken", arg0.getToken());
			json0.put("getUserName", arg0.getUserName());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		SendMessageToUnity("OnLoginCallBack", json0.toString());
	}
	
	/**
	 * Reports logout to Unity as OnLoginOutCallBack with Ret set to Success.
	 */
	@Override//SFOnlineLoginListener
	public void onLogout(Object arg0) {
		Log.d("MainActivity","onLogout:"+arg0);
		
		JSONObject json0 = new JSONObject();
		try {
			json0.put("Ret", "Success");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		SendMessageToUnity("OnLoginOutCallBack", json0.toString());
	}
	
    @Override
    protected void onPause() {
        Log.d("MainActivity","onPause");
        super.onPause();
        SFOnlineHelper.onPause(MainActivity.this);
        // Once cleared, the static SendMessageToUnity parks messages instead of sending them.
        m_bIsWorking = false;
    }
    
    
    @Override
    protected void onRestart() {
        Log.d("MainActivity","onRestart");
        super.onRestart();
        SFOnlineHelper.onRestart(MainActivity.this);
    }
    
    
    @Override
    protected void onResume() {
        Log.d("MainActivity","onResume");
        super.onResume();
        SFOnlineHelper.onResume(MainActivity.this);
        m_bIsWorking = true;
        
        // Delivers the parked message after the SDK has resumed, then finishes its sender and
        // clears the slot so it is sent only once.
        if ( m_SMTU != null )
        {
        	UnityPlayer.UnitySendMessage(m_SMTU.strUnity3DObjName, m_SMTU.strCallFunc, m_SMTU.strValue);
        	m_SMTU.actSrc.finish();
        	m_SMTU = null;
        }
    }
	
    @Override
    protected void onStop() {
        Log.d("MainActivity","onStop");
        super.onStop();
        SFOnlineHelper.onStop(MainActivity.this);
    }
    
    @Override
    public void onDestroy() {
    	Log.d("MainActivity","onDestroy");
    	super.onDestroy();
    	SFOnlineHelper.onDestroy(MainActivity.this); 
    	// The download service binding is released with the activity that made it.
    	if (sc != null) {
    		getApplicationContext().unbindService(sc);
    	}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)   {
        super.onCreate(savedInstanceState);
        
        Log.d("MainActivity","onCreate 01");
        mtm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        Log.d("MainActivity","onCreate 02");
        
        // SDK init starts here, so its response may come before or after Unity's initSDK.
        initSDK_FromChannel();
    }
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	Log.d(TAG, "Unity3DCallback onKeyDown..." + keyCode);
    	// Back is consumed and routed to onBackPressed, so the default key handling does not run
    	// for it.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		onBackPressed();
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }
	
    @Override
    public void onBackPressed() {
    	Log.d("MainActivity","onBackPressed");
    	// The SDK chooses the exit path: onNoExiterProvide falls back to the app's own dialog,
    	// onSDKExit(true) ends the process, and false leaves the game running.
    	SFOnlineHelper.exit(MainActivity.this,new SFOnlineExitListener(){

			@Override
			public void onNoExiterProvide() {
				MakeExit();
			}

			@Override
			public void onSDKExit(boolean flag) {
				if(flag){
					finish();
					android.os.Process.killProcess(android.os.Process.myPid());	
				}
			}
    	});
    }
    
    /**
     * Confirming finishes the activity and then kills the process; cancelling only closes the
     * dialog.
     */
    void MakeExit()
    {
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.Exit_Title))
		.setMessage(getString(R.string.Exit_Desc))
		.setCancelable(false)
		.setPositiveButton(getString(R.string.Exit_Yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		} )
		.setNegativeButton(getString(R.string.Exit_No), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton){
				dialog.cancel();
			}
		})
		.show();
    }
	
	/**
	 * Copying runs on a new thread; progress comes back through mHandler on the thread that
	 * created the activity.
	 */
	public void CopyAssets(String from, String to, String unityobjname)
	{
		m_strCopyUnityObjName = unityobjname;
		Thread _thread = new Thread(new CopyThread(new String[]{ from }, to, mHandler)); 
		_thread.start();	
	}
	
	/**
	 * Created by the no-argument constructor while the activity is constructed, so it binds to
	 * that thread's looper and handleMessage runs there.
	 */
	public Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			// Only this code is handled; it forwards the fixed arguments below to the object set
			// by CopyAssets, and other codes are ignored.
			case 100001:
			{
				UnityPlayer.UnitySendMessage(m_strCopyUnityObjName, "CopyFileProgress", "1.01");
			}
			break;
			default:
				break;
		    }
		
		super.handleMessage(msg);	
		}
		
	};
	

	
	/**
	 * Opens the file with ACTION_VIEW and the given MIME type; the system picks the app that
	 * handles it.
	 */
	public void Install(String path, String mime)
	{
		Intent intentpro = new Intent(Intent.ACTION_VIEW);
		intentpro.setDataAndType(Uri.fromFile(new File(path)), mime);
		startActivity(intentpro);
	}
	
	
	/**
	 * Returns the string meta-data value for key, or keeps the initial value if the package lookup
	 * fails.
	 */
	public String GetMetaData(String key)
	{
		String strRet = "";

		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA); 
			strRet = ai.metaData.getString(key);
			Log.d("GetMetaData ", "Success : " + key + " -> " + strRet);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			Log.d("GetMetaData ", "Failed : " + key);
		}

		return strRet;
	}
	
	
	/**
	 * Joins versionName and versionCode with a dash, e.g. "1.2" and 5 give "1.2-5"; a failed
	 * lookup returns the initial value.
	 */
	public String GetVersion() 
	{
		String  strRet = "";
		
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			String version = info.versionName;
			int num = info.versionCode;
			strRet = version + "-" + String.valueOf( num );
		} catch (NameNotFoundException e) {
		}
		
		return strRet;
	}
	
	
	
//begin: talkingdata	
	public void _aInit(String appid, String channelId)
	{
		System.out.print("#### talkingData _aInit");
		
		TalkingDataAppCpa.init(getApplicationContext(), appid, channelId);
	}

	
	public void _aOnCreateRole(String strRoleID)
	{
		System.out.print("#### talkingData _aOnCreateRole");
		TalkingDataAppCpa.onCreateRole(strRoleID);
	}
	
	public void _aOnLogin(String uniqId)
	{
		System.out.print("#### talkingData _aOnLogin");
		TalkingDataAppCpa.onLogin(uniqId);
	}
	
	public void _aOnRegister(String actID)
	{
		System.out.print("#### talkingData _aOnRegister");
		TalkingDataAppCpa.onRegister(actID);
	}
	
	public void _aOnPay(String strTransactionID, String strItem, int iAmt, String strCurr, String strPayType)
	{
		System.out.print("#### talkingData _aOnPay");
		TalkingDataAppCpa.onPay(strTransactionID ,strItem , iAmt, strCurr, strPayType);
	}
	
	public void _aOnCustEvent(int eventId)
	{
		System.out.print("#### talkingData _aOnCustEvent");
		// Ids 1 to 10 map to the matching custom event; any other id is ignored.
		switch(eventId)
		{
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
		default:
			break;
		}
	}
	
//end: talkingdata
}
