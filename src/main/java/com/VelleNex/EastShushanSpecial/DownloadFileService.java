/*
 * Bound service that downloads a file through DownloadFileUtils on a worker thread and shows its
 * progress in a notification. Clients start it through the binder's StartDownLoadUrl, which calls
 * StartDownLoad to launch the download thread and a timer that posts a progress tick every 500 ms.
 * The download callback, the notification's tap broadcast and the package-install receiver also
 * post to one handler, which makes every notification change and does the teardown. onCreate runs
 * init first, so the receivers, notification and binder exist before any download. Once bOver is
 * set, later messages are ignored.
 */
package com.VelleNex.EastShushanSpecial;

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

public class DownloadFileService extends Service
{
	
	private NotificationManager notificationManager;
	private Notification notification;
	private RemoteViews remoteViews;
	private DownloadFileUtils downloadFileUtils;
	private Intent updateIntent = null ;
	private Timer timer;
	private TimerTask task;
	/**
	 * One notification id for progress, success and failure, so each notify replaces the previous
	 * notification.
	 */
	private final int notificationID = 1;
    private final int updateProgress = 1;                		//更新安装包下载进度
    private final int downloadSuccess = 2;               		//安装包下载成功
    private final int downloadError = 3;                 		//安装包下载失败
    private final int downloadCanncel = 4;               		//正在下载取消
    private final int downloadCanncelAck = 5;            		//取消下载响应
    private final int InstallAck = 6;            				//安装响应
	private final String TAG = "DownloadFileService";   		//TAG
	MyReceiver receiver;                                 		//广播接收器，接收通知栏是否取消软件下载消息
	MyInstalledReceiver installedReceiver;               		//广播接收器，判断版本是否安装
	boolean bRegRec = false;                             		//是否注册广播
	/**
	 * Volatile because the download thread clears it while the handler reads and sets it on the
	 * thread that built the service.
	 */
	volatile boolean bOver = false;                      		//软件安装包下载结束
	boolean bDownLoad = true;                        	 		//软件正在下载
	String strAPKPath = "";                              		//软件下载将要存储地址	
	String strAPKFullPath = "";									//文件下载的绝对路径
	DownloadServiceImple sBinder;                        		//接口代理实现	
	
    /**
     * Created during service construction, so it runs on that thread's looper. Each branch is
     * picked by matching msg.what against the codes above.
     */
    Handler handler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg) 
        {
        	// After a failure, cancel or install, this drops queued timer ticks and callbacks so a
        	// cancelled notification is not shown again. Success does not set bOver, which lets
        	// InstallAck through later.
        	if(bOver) {
        		return;
        	}
        	
            // 下载时设置通知进度
            if (bDownLoad && msg.what == updateProgress) 
            {
            	long lTotal = downloadFileUtils.getFileSize();
                // Percent example: 500,000 of 2,000,000 bytes gives "25.00". The > 0 check skips
                // ticks that arrive before any bytes are read.
                long lCurReadTotal = downloadFileUtils.getTotalReadSize();
                if (lCurReadTotal > 0) 
                {
                	DecimalFormat df = new DecimalFormat("0.00");
                	String progress = df.format(lCurReadTotal * 100.0F / lTotal);
					notification.contentView.setTextViewText(R.id.progressTv, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd" + progress + "%\ufffd\ufffd\ufffd\ufffd\ufffd\u0221\ufffd\ufffd");
	                // The int cast truncates, so 25.9 percent shows as 25 on the bar.
	                notification.contentView.setProgressBar(R.id.progressBar, 100, (int) (lCurReadTotal * 100.0F / lTotal), false);
	                notification.contentView = remoteViews;
	                notificationManager.notify(notificationID, notification);
                }
            }
            // 下载完毕后变换通知形式
            else if (msg.what == downloadSuccess) 
            {
                notification.contentView.setProgressBar(R.id.progressBar, 100, 100, false);
                // Clearing FLAG_NO_CLEAR lets the user dismiss the finished notification.
                notification.flags = 0;
                Intent intent = new Intent();  
                // The Install broadcast is sent at once and also set as the tap action, so
                // MyReceiver opens the installer now and again on each tap.
                intent.setAction("android.intent.action.ES_Update_Notify");
                intent.putExtra("Type", "Install");
                sendBroadcast(intent);
                notification.contentIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                notification.defaults = Notification.DEFAULT_SOUND;
				notification.contentView.setTextViewText(R.id.progressTv, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0263\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u05f0\ufffd\ufffd");
                notificationManager.notify(notificationID, notification);
                
                // Stops the progress ticks so they stop rewriting the finished notification.
                if(timer != null && task != null) {
                	timer.cancel();                          //停止计时器
                	task.cancel();
                	timer = null;                            //释放定时器
                	task = null;                             //释放定时任务
                }
                bDownLoad = false;
				// The paths are kept before downloadFileUtils is released. MyReceiver needs the
				// full path, and InstallAck needs the folder. Clearing downloadFileUtils lets
				// StartDownLoad accept a new download instead of returning 1.
				strAPKPath = downloadFileUtils.getFilePath();        //获取文件路径
                strAPKFullPath = downloadFileUtils.getFileFullName();//获取文件完整路径
                downloadFileUtils = null;                //释放对象
            } 
            
            // 下载失败后变换通知形式
            else if (msg.what == downloadError) 
            {
            	if(timer != null && task != null) {
            		timer.cancel();                      //停止计时器
            		task.cancel();
            		timer = null;                        //释放计时器
            		task = null;                         //释放定时任务
            	}
            	
            	// bRegRec keeps the cancel receiver from being unregistered twice, here and in
            	// onDestroy.
            	if(bRegRec) {
            		unregisterReceiver(receiver);        //取消广播接收器
            		bRegRec = false;  
            	}
            	
                // Unlike during the download, the failed notification is removed when tapped.
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                notification.contentView.setTextViewText(R.id.progressTv, "\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd");
                notificationManager.notify(notificationID, notification);
                stopService(updateIntent);          
                bOver = true;
                bDownLoad = false;
            } 
            
            // 正在下载取消
            else if (msg.what == downloadCanncel){
              
            } 
            
            // 下载取消
            else if (msg.what == downloadCanncelAck) {
            	// The finally block still unregisters, cancels the notification and stops the
            	// service when Stop throws, including when downloadFileUtils is already null.
            	try {
            		downloadFileUtils.Stop();
            		if(timer != null && task != null) {
            			timer.cancel();                      //停止计时器
                		task.cancel();
                		timer = null;                        //释放计时器
                		task = null;                         //释放定时任务
            		}
            	}
            	catch (Exception e) {
            		
				}
            	finally {
            		if(bRegRec) {
                		unregisterReceiver(receiver);        //取消广播接收器
                		bRegRec = false;  
                	}
            		notificationManager.cancel(notificationID);
            		stopService(updateIntent);
            		bOver = true;
				}
			} 
            
            // 完成安装，注销广播接收器
            else if(msg.what == InstallAck){
            	// Runs once the package has been installed. It deletes the download folder saved
            	// on success.
            	notificationManager.cancel(notificationID);
                bOver = true;
            	DownloadFileUtils.deleteDirectory(strAPKPath, true);  //删除目录下的APK包和升级文件
            	stopService(updateIntent);
            }
        }
    };
    
	/**
	 * Must run before onBind or StartDownLoad, since both use the receivers, notification,
	 * updateIntent and sBinder made here. bRegRec tracks only the cancel receiver;
	 * installedReceiver stays registered until onDestroy.
	 */
	private void init()
	{
		receiver = new MyReceiver();                                //实例化广播接收器
		IntentFilter filter = new IntentFilter();                   //判断版本更新是否取消
		filter.addAction("android.intent.action.ES_Update_Notify"); //自定义广播
		registerReceiver(receiver, filter);                         //注册广播 
		installedReceiver = new MyInstalledReceiver();              //实例化广播接收器
		IntentFilter Filter = new IntentFilter();                   //判断软件安装或删除
		Filter.addAction("android.intent.action.PACKAGE_ADDED");    //软件安装行为
		Filter.addAction("android.intent.action.PACKAGE_REMOVED");  //软件删除行为
		Filter.addDataScheme("package"); 
		registerReceiver(installedReceiver, Filter);                //注册广播     
		
		bRegRec = true;
		notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification();
		notification.icon = R.drawable.app_icon;
		notification.tickerText = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0621\ufffd\ufffd\ufffd\ufffd\ufffd" ;
		// During the download the notification cannot be swiped away; tapping it is the only way
		// to cancel.
		notification.flags = Notification.FLAG_NO_CLEAR;
		remoteViews = new RemoteViews(getPackageName(), R.layout.down_notification);
	    remoteViews.setImageViewResource(R.id.IconIV, R.drawable.app_icon);
		remoteViews.setTextViewText(R.id.progressTv, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0621\ufffd\ufffd\ufffd\ufffd\ufffd") ;
		remoteViews.setProgressBar(R.id.progressBar, 100, 0, false);
		notification.contentView = remoteViews;	
		// Tapping during the download broadcasts Type "Canncel", which MyReceiver turns into
		// downloadCanncelAck.
		Intent intent = new Intent();  
		intent.setAction("android.intent.action.ES_Update_Notify");
		intent.putExtra("Type", "Canncel");
		notification.contentIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		updateIntent = new Intent(getApplicationContext(),DownloadFileService.class);
		
		sBinder = new DownloadServiceImple(); 
		Log.i(TAG, TAG + " init...");

	}
	
	// 调用相关通知栏UI变更，同时启动下载线程
	public int StartDownLoad(String strUrl,String strFileSavePath,String strFileSaveName,String strVersion,String strMd5)
	{
		if(downloadFileUtils != null) {
			return 1;
		}
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
        { 
			downloadFileUtils = new DownloadFileUtils(strUrl,strFileSavePath,strFileSaveName,strVersion,strMd5,2,callback);
        	
			//开启一个新线程，在新线程中执行耗时的方法
			new Thread(new Runnable() 
			{
				@Override
				public void run()
				{
					// The flags are reset on the worker thread before downloadFile runs, so ticks
					// from the new timer are not ignored.
					bDownLoad = true;
					bOver = false;
					downloadFileUtils.downloadFile();               //下载安装包
				}
			}).start();
			// A new timer each download: the one before was cancelled when it ended.
			timer = new Timer();
			task = new TimerTask()
			{
				public void run() 
				{
					handler.sendEmptyMessage(updateProgress);
				}
			};
			// The first tick comes 500 ms after start, then one every 500 ms until a success,
			// failure or cancel branch cancels the timer.
			timer.schedule(task, 500, 500);                          //500ms发送一次消息给Handler，更新进度
			
			return 0;
        }
		
		return 2;
	}
	
	// 接口代理对象作为客户端与服务端沟通的接口对象返回给客户端
    // 实现IBinder接口，该接口是实现远程调用的基础
	public class DownloadServiceImple extends IDownloadService.Stub {

		@Override
		public int StartDownLoadUrl(String strUrl, String strFileSavePath,
				String strFileSaveName, String strVersion, String strMd5)
				throws RemoteException {
			
			// Passes StartDownLoad's return code to the client unchanged.
			return StartDownLoad(strUrl,strFileSavePath,strFileSaveName,strVersion,strMd5);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, TAG + " onBind...");
		// Returns the single binder made in init; every client shares this service's download
		// state.
		return sBinder;
	}

	@Override
	public void onCreate() {
		init();
	}
		
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) { 
		
		return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	public void onDestroy() {
		Log.i(TAG, TAG + " is onDestory...");
		super.onDestroy();
		
		// The error and cancel branches may already have unregistered the cancel receiver.
		// Unregistering it again would throw IllegalArgumentException.
		if(bRegRec)
    	{
    		unregisterReceiver(receiver);
    		bRegRec = false;
    	}
		unregisterReceiver(installedReceiver);        				//取消接受软件安装或取消消息
		if(timer != null) {
			timer.cancel();                                         //停止计时器
		}
	}
	
	/**
	 * Called from the download thread. Each result becomes a handler message, so the notification
	 * is changed only on the handler's thread.
	 */
	private DownloadFileCallback callback = new DownloadFileCallback() 
	{
		/**
		 * 下载成功
		 */
		public void downloadSuccess(Object data) {
			handler.sendEmptyMessage(downloadSuccess);
		}

		/**
		 * 下载失败
		 */
		public void downloadError(Exception e, String strError) {
			handler.sendEmptyMessage(downloadError);
		}
	};

	/**
	 *接收安装广播
	 */
	private class MyReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// The "Type" extra decides the action: "Install" opens the package installer for the
			// saved file, and "Canncel" asks the handler to stop the download.
			String type = intent.getStringExtra("Type");
			Log.i(TAG, TAG + " MyReceiver..." + type);
			if(type.equals("Install")){				
				Intent it = new Intent("android.intent.action.VIEW");
		        it.setDataAndType(Uri.fromFile(new File(strAPKFullPath)),"application/vnd.android.package-archive");
		        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service's
		        // context.
		        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        startActivity(it);
			}
			else if(type.equals("Canncel")){
				handler.sendEmptyMessage(downloadCanncelAck);
			}
		}
	}
	
	/**
	 *广播接收器 
	 */
	public class MyInstalledReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
				if(intent.getAction().equals("android.intent.action.PACKAGE_ADDED")){
	            String packageName = intent.getDataString();
	            Log.i("pkgwatch", "\ufffd\ufffd\u05f0\ufffd\ufffd :" + packageName);
	            // Only this package name leads to InstallAck and the cleanup that follows.
	            if(packageName.equals("package:com.VelleNex.EastShushanSpecial")){
	            	handler.sendEmptyMessage(InstallAck);
	            }
			}
			
            // Removals are only logged.
            if(intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")){
            	String packageName = intent.getDataString();
                Log.i("pkgwatch", "\u0436\ufffd\ufffd\ufffd\ufffd :" + packageName);
            }
		}
	}
}
