/*
 * Copies a list of app assets into storage on a background thread and reports progress to the
 * given handler. It first sends a message with what 1 and arg1 0, then, after each asset, a
 * message with what 100001 and the percent done in arg1. Copy streams one asset in 1 KB chunks
 * after creating its parent folders. A failed copy is only printed, so progress still advances.
 */
package com.VelleNex.EastShushanSpecial;

import android.os.Handler;
import android.os.Message;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CopyThread implements Runnable  
{ 
	String[] src;
	String dst;
	Handler handler; 
	
	MainActivity m_MainActivity = null;
	
	public CopyThread(String[] src, String dst, Handler handler) {
		this.src = src;
		this.dst = dst;
		this.handler = handler;
	}
	
	 public void Copy(String oldPath, String newPath) 
	 { 
		 try { 
			 InputStream is = UnityPlayer.currentActivity.getAssets().open(oldPath);
			 File outFile = new File(newPath);
			 outFile.getParentFile().mkdirs();
			 FileOutputStream fos = new FileOutputStream(outFile);
			 byte[] buf = new byte[1024];   
			 int len;   
			 while ((len = is.read(buf)) != -1)  
		   
			 {   
			   fos.write(buf,0,len);   
			 }   
			 fos.flush();  
			 is.close(); 
			 fos.close(); 
		 }  
		 catch (Exception e) 
		 { 
		   e.printStackTrace(); 
		 } 
   
	} 
	 
@Override 
	 public void run() {  
		 Message msg  = new Message();  
		 msg.what = 1;  
		 msg.arg1 = 0;
		 handler.sendMessage(msg);  
		 final int len = src.length;
		 for (int i = 0; i < len; i++)
		 {
			 String oldPath = src[i];
			 // One asset is copied to the file dst; a list goes into the folder dst, each under its name.
			 Copy(oldPath, len == 1 ? dst : new File(dst, oldPath).getPath());
		     Message msg1  = new Message();  
		     msg1.what = 100001;  
		     // Integer percent of assets handled so far: with 3 assets this gives 100/3 = 33,
		     // 200/3 = 66, then 300/3 = 100, so the last message is exactly 100.
		     msg1.arg1 = (i + 1) * 100 / len;  
		     
		     handler.sendMessage(msg1);   
		 }
		 
	 } 
	
	
}
