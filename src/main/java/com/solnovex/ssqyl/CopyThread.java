/*
 * Copies one or more bundled asset files from the running Unity activity into the file system and
 * reports progress to a Handler. run first sends a start message (what 1, arg1 0), then copies
 * each asset in order and after each one sends what 100001 with arg1 as the whole-number percent
 * of assets handled. Copy prints any exception and returns, so a failed asset still counts toward
 * progress.
 */
package com.solnovex.ssqyl;

import android.os.Handler;
import android.os.Message;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CopyThread implements Runnable{
	MainActivity m_MainActivity = null;
	String[] src;
	String dst;
	Handler handler;
	public CopyThread(String[] psrc, String pdst, Handler p_handler){
		src = psrc;
		dst = pdst;
		handler = p_handler;
	}
	public void Copy(String oldPath, String newPath) {   
        try {              
            int byteread = 0;
            InputStream ioin = UnityPlayer.currentActivity.getAssets().open(oldPath);

            File newFl = new File(newPath);
            // Parent folders are created first so that FileOutputStream can open a path inside
            // directories that do not exist yet.
            newFl.getParentFile().mkdirs();
            
            FileOutputStream fs = new FileOutputStream(newFl); 
            byte[] buffer = new byte[1024];     
                
            while ( (byteread = ioin.read(buffer)) != -1) {   
                fs.write(buffer, 0, byteread);   
           }
            fs.flush();
            ioin.close();
            fs.close();
        }catch (Exception e) {   
             e.printStackTrace();
        }   
    }
	@Override
	public void run() {
		Message copying = new Message();   
		copying.what = 1;   
		copying.arg1 = 0;   
		handler.sendMessage(copying);  
		
		for(int i = 0, size = src.length; i < size; i++){
			// One asset is copied to the file dst; a list goes into the folder dst, each under its name.
			Copy(src[i] , size == 1 ? dst : new File(dst, src[i]).getPath());
			Message complete = new Message();   
			complete.what = 100001;   
			// Integer division: with 3 assets this sends 33, 66 and then 100.
			complete.arg1 = (i + 1) * 100 / size;   
			handler.sendMessage(complete);  
		}
	}
}
