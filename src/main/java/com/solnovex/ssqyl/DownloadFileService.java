/*
 * Runs as a bound service that downloads one file at a time through DownloadFileUtils on a worker
 * thread and shows its progress in a notification. A Timer posts a progress tick every 500 ms to
 * handler, which reads the file size and bytes read and redraws the notification. The download
 * callback, the cancel and install broadcasts caught by MyReceiver, and the package-added
 * broadcast caught by MyInstalledReceiver all arrive as messages to handler. After success the
 * file's paths are kept for the install intent, and once this app's own package is added the
 * download folder is deleted and the service stops.
 */
package com.solnovex.ssqyl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadFileService extends Service {
	/**
	 * Remote callers reach StartDownLoad through this stub and get its return code back unchanged.
	 */
	public class DownloadServiceImple extends IDownloadService.Stub {

		@Override
		public int StartDownLoadUrl(String strUrl, String strFileSavePath,
				String strFileSaveName, String strVersion, String strMd5)
				throws RemoteException {
			return StartDownLoad(strUrl, strFileSavePath, strFileSaveName,
					strVersion, strMd5);
		}

	}

	/**
	 * Every notify and cancel uses this one ID, so each update replaces the same notification.
	 */
	private final int notificationID = 1;
	private final int updateProgress = 1;
	private final int downloadSuccess = 2;
	private final int downloadError = 3;
	private final int downloadCanncel = 4;
	private final int downloadCanncelAck = 5;
	private final int InstallAck = 6;
	private final String TAG = "DownloadFileService";
	boolean bRegRec = false; 
	/**
	 * Written by the worker thread in StartDownLoad and by handler, and read by handler; once
	 * true, handler ignores every later message.
	 */
	volatile boolean bOver = false;
	boolean bDownLoad = true;
	String strAPKPath = ""; 
	String strAPKFullPath = "";  
	MyReceiver receiver;
	MyInstalledReceiver installedReceiver;
	DownloadServiceImple sBinder;

	private NotificationManager notificationManager;
	private Notification notification;
	private RemoteViews remoteViews;
	private DownloadFileUtils downloadFileUtils;
	private Timer timer;
	private TimerTask task;
	private Intent updateIntent = null; 

	/**
	 * Called from onCreate, so the receivers, the notification and sBinder all exist before onBind
	 * returns sBinder.
	 */
	private void init() {
		/* 注册广播 */
		receiver =new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.ES_Update_Notify");
		registerReceiver(receiver, filter);
		/* 安装广播 */
		installedReceiver = new MyInstalledReceiver();
		IntentFilter filterInstall = new IntentFilter();
		filterInstall.addAction("android.intent.action.PACKAGE_ADDED");  
		filterInstall.addAction("android.intent.action.PACKAGE_REMOVED"); 
		// Package broadcasts carry a package: data URI, so without this scheme the filter would
		// not match them.
		filterInstall.addDataScheme("package");  
		registerReceiver(installedReceiver, filterInstall); 
		
		// Only MyReceiver is tracked by this flag; installedReceiver is unregistered in onDestroy
		// without a check.
		bRegRec = true;
		  

		/* 初始化通知相关 */
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification();
		notification.icon = R.drawable.app_icon;
		notification.tickerText = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0621\ufffd\ufffd\ufffd\ufffd\ufffd";
		// Ongoing, so the user cannot swipe it away while the download runs.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		remoteViews = new RemoteViews(getPackageName(), R.layout.down_notification);
		remoteViews.setImageViewResource(R.id.IconIV, R.drawable.app_icon);
		remoteViews.setTextViewText(R.id.progressTv, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0621\ufffd\ufffd\ufffd\ufffd\ufffd");
		remoteViews.setProgressBar(R.id.progressBar, 100, 0, false);
		notification.contentView = remoteViews; 
		
		Intent intentCanncel = new Intent();
		intentCanncel.setAction("android.intent.action.ES_Update_Notify");
		intentCanncel.putExtra("Type", "Canncel");
		// Tapping the notification broadcasts Type Canncel, which MyReceiver turns into
		// downloadCanncelAck to stop the download.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(DownloadFileService.this, 0, intentCanncel, PendingIntent.FLAG_UPDATE_CURRENT);
	    notification.contentIntent = pendingIntent; 
	  
	    
		// Points at this service, so stopService(updateIntent) stops this service.
		updateIntent = new Intent(getApplicationContext(), DownloadFileService.class);

		sBinder = new DownloadServiceImple();
 
		Log.i(TAG, "DownloadFileService init...");
	}
 
	/**
	 * Returns 1 while downloadFileUtils is still set (it is cleared after a success), 2 if
	 * external storage is not mounted, and 0 once the worker thread and the progress timer have
	 * started.
	 */
	public int StartDownLoad(String strUrl, String strFileSavePath,
			String strFileSaveName, String strVersion, String strMd5) {
		if (downloadFileUtils != null)
			return 1;

		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED))
			return 2;
		downloadFileUtils = new DownloadFileUtils(strUrl, strFileSavePath,
				strFileSaveName, strVersion, strMd5,
				2, callback);
 
		// The flags are reset on the worker thread before downloading, so a handler that stopped
		// at an earlier end accepts ticks again.
		new Thread(new Runnable() {
			public void run() { 
				bDownLoad = true;
				bOver = false;
				downloadFileUtils.downloadFile();
			}
		}).start();

		// A new timer each download: the one before was cancelled when it ended.
		timer = new Timer();
		task = new TimerTask() {
			public void run() {
				handler.sendEmptyMessage(updateProgress); 
			}
		};
		// First tick after 500 ms, then one every 500 ms until a handler branch cancels the timer.
		timer.schedule(task, 500, 500);
		return 0;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		Log.i(TAG, "DownloadFileService onBind...");
		return sBinder;
	}

	@Override
	public void onCreate() {
		init();
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "DownloadFileService is onDestory...");
		super.onDestroy();
		if(bRegRec){
			unregisterReceiver(receiver);
			bRegRec = false;
		}
		unregisterReceiver(installedReceiver);
		if(timer != null){
			timer.cancel();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) { 
		return super.onStartCommand(intent, flags, startId);
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (bOver)
				return;
			if (bDownLoad && msg.what == updateProgress) {
				long fileSize = downloadFileUtils.getFileSize(); 
				long totalReadSize = downloadFileUtils.getTotalReadSize();
				
				// Nothing is drawn until bytes arrive. Example: 2,500,000 of 10,000,000 bytes
				// gives 25.00 in the text and 25 on the bar.
				if (totalReadSize > 0) {
					float fPercent = totalReadSize*100.0f/fileSize;
					String strP = new DecimalFormat("0.00").format(fPercent);
					notification.contentView.setTextViewText(R.id.progressTv, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd" + strP + "%\ufffd\ufffd\ufffd\ufffd\ufffd\u0221\ufffd\ufffd");
					
					notification.contentView.setProgressBar(R.id.progressBar, 100, (int)fPercent, false);
					notification.contentView = remoteViews;
					 
					notificationManager.notify(notificationID ,notification);   
				} 
			}else if (msg.what == downloadSuccess) {
				notification.contentView.setProgressBar(R.id.progressBar, 100, 100, false);				
				// Clearing FLAG_ONGOING_EVENT lets the user dismiss the finished notification.
				notification.flags = 0;
				Intent intentInstall = new Intent();
				intentInstall.setAction("android.intent.action.ES_Update_Notify");
				intentInstall.putExtra("Type", "Install");
				// The installer opens at once through MyReceiver, and the same broadcast becomes
				// the tap action so that tapping opens it again.
				sendBroadcast(intentInstall);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intentInstall, PendingIntent.FLAG_UPDATE_CURRENT);
			    notification.contentIntent = pendingIntent;

				notification.defaults = Notification.DEFAULT_SOUND;
				notification.contentView.setTextViewText(R.id.progressTv, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0263\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u05f0\ufffd\ufffd");
				notificationManager.notify(notificationID, notification);
				if(timer != null && task != null){ 
					timer.cancel();
					task.cancel(); 
					timer = null;
					task = null;
				}
				bDownLoad = false;
				// The paths are read before downloadFileUtils is set to null; the null lets
				// StartDownLoad begin a new download.
				strAPKPath = downloadFileUtils.getFilePath();
				strAPKFullPath = downloadFileUtils.getFileFullName();
				downloadFileUtils = null;
			} else if (msg.what == downloadError) {
				// On error the ticks stop, cancel broadcasts are no longer handled, the
				// notification becomes tap-to-dismiss, and the service stops itself.
				if(timer != null && task != null){ 
					timer.cancel();
					task.cancel(); 
					timer = null;
					task = null;
				}
				if(bRegRec){
					unregisterReceiver(receiver);
					bRegRec = false;
				}
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				notification.contentView.setTextViewText(R.id.progressTv, "\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd");
				notificationManager.notify(notificationID, notification);
				stopService(updateIntent);
				bOver = true;
				bDownLoad = false;
			} else if (msg.what == downloadCanncel) {
				// nothing to do
			} else if (msg.what == downloadCanncelAck) {
				try{ 
					// If Stop throws, the handler returns, but the finally block still
					// unregisters, removes the notification and stops the service.
					downloadFileUtils.Stop(); 
					if(timer != null && task != null){ 
						timer.cancel();
						task.cancel(); 
						timer = null;
						task = null;
					}
				}catch(Exception e){
					return;
				}finally{
					if(bRegRec){
						unregisterReceiver(receiver);
						bRegRec = false;
					}
					notificationManager.cancel(notificationID);
					stopService(updateIntent);
					bOver = true;
				} 
			} else if (msg.what == InstallAck) { 
				notificationManager.cancel(notificationID);
				bOver = true; 
				
				// Deletes the folder the downloaded file was saved in, now that the package is
				// installed.
				DownloadFileUtils.deleteDirectory(strAPKPath, true);
				stopService(updateIntent);

			}
			
		}
	};

	/**
	 * Handles both outcomes by sending a message to handler, so the notification work runs in
	 * handleMessage on handler's thread rather than on the thread that calls the callback.
	 */
	DownloadFileCallback callback = new DownloadFileCallback() {
		@Override
		public void downloadError(Exception error, String message) {
			handler.sendEmptyMessage(downloadError);

		}

		@Override
		public void downloadSuccess(Object result) {
			handler.sendEmptyMessage(downloadSuccess);
		}
	};
  
	private class MyReceiver extends BroadcastReceiver{ 
		@Override
		public void onReceive(Context context, Intent intent) {
			String strType = intent.getStringExtra("Type");
			Log.i(TAG, "DownloadFileService MyReceiver..."+ strType);
			if (strType.equals("Install")) { 
				Intent startUserInterface = new Intent(Intent.ACTION_VIEW);
				startUserInterface.setDataAndType(Uri.fromFile(new File(strAPKFullPath)),
						"application/vnd.android.package-archive");
				// A service has no task of its own, so the installer activity needs a new task.
				startUserInterface.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(startUserInterface); 
			} else if (strType.equals("Canncel")) {
				handler.sendEmptyMessage(downloadCanncelAck);
			}
		}
	}
	
	 public class MyInstalledReceiver extends BroadcastReceiver {
	        @Override
	        public void onReceive(Context context, Intent intent) {

	            if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
	                String packageName = intent.getDataString();
	                Log.i("homer", "\ufffd\ufffd\u05f0\ufffd\ufffd :" + packageName);
	                // the data string carries the "package:" scheme prefix
	                if("package:com.solnovex.ssqyl".equals(packageName))
	                	handler.sendEmptyMessage(InstallAck);
	            }

	            // Removals are only logged and change no state.
	            if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
	                Log.i("homer", "\u0436\ufffd\ufffd\ufffd\ufffd :" + intent.getDataString());
	            }

	        }
	    }

}
