/*
 * Runs a one-shot photo flow for a Unity caller. It reads its parameters from the launching
 * Intent, then either has the camera write a photo to a fixed file under the save path or lets the
 * user pick a gallery image. The image then goes to the system crop action for a square crop
 * written to a second fixed file. onActivityResult chains the steps by request code: capture or
 * pick leads to crop, and a finished crop sends a message to the Unity object and closes the
 * activity. The lifecycle overrides only log.
 */
package com.VelleNex.EastShushanSpecial;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;

import java.io.File;

public class PhotoCutActivity extends Activity {
	
	/**
	 * Request codes given to startActivityForResult, which onActivityResult uses to tell which
	 * step has just returned.
	 */
	public static final int ACTION_NONE = 0;
	public static final int ACTION_CAPTURE = 1;
	public static final int ACTION_PICK = 2;
	public static final int ACTION_CROP = 3;

	/**
	 * Both are built in onCreate from the save path. The capture URI is the camera output and the
	 * crop input; the crop URI is the crop output. For example, save path "/sdcard/x" gives
	 * "/sdcard/x/Cut_Capture.jpg".
	 */
	Uri imageUri_Capture = null;
    Uri imageUri_Crop = null;
    
    //Save File Name
    public static final String FILE_NAME_CAPTURE = "Cut_Capture.jpg";
    public static final String FILE_NAME_CROP = "Cut_Crop.jpg";

    public static final String IMAGE_UNSPECIFIED = "image/*";
    
    /**
     * Name of the Unity object that receives the LoadPhotoCutTexture message.
     */
    String m_strUnity3DObjName = "";
    
    String m_strParam_Caller = "";
    String m_strParam_BaseType = "";
    String m_strParam_SavePath = "";
    //图像裁剪后图像的大小
    String m_strParam_SizeX = "";
    String m_strParam_SizeY = "";

	@Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancel at any step sends nothing to Unity and closes this activity.
		if (resultCode == RESULT_CANCELED) 
		{   
			//如果resultCode == RESULT_CANCELED
			super.finish();
			return;
		}
		
		// Capture is handled before the null-data check because the camera writes to
		// imageUri_Capture and its result may carry no Intent; the crop reads that file instead.
		if (requestCode == ACTION_CAPTURE) 
		{
			//拍照获取到的图像裁剪
			Log.d("PhotoCutActivity onActivityResult", "ACTION_CAPTURE");
			startPhotoZoom_CAPTURE();
		}

		// The crop writes to imageUri_Crop and may return no data, so only the other steps need it.
		if (data == null && requestCode != ACTION_CROP) 
		{   
			return;   
		}
		
		if (requestCode == ACTION_PICK)
		{
			//本地图像获取后的裁剪
			Log.d("PhotoCutActivity onActivityResult", "ACTION_PICK");
			// The pick result carries the chosen image's URI, which becomes the crop input
			// directly.
			startPhotoZoom_PICK(data.getData());
		}
		
		if (requestCode == ACTION_CROP) 
		{
			Log.d("PhotoCutActivity onActivityResult", "ACTION_CROP");
			//裁剪后的图像路径传回Unity3D端
			String strResult = "";
			strResult += m_strParam_Caller;
			strResult += "|";
			strResult += FILE_NAME_CROP;//图像裁剪文件名称，不包括路径
			
			Log.d("PhotoCutActivity ReadyFinish", strResult);
			MainActivity.SendMessageToUnity(PhotoCutActivity.this, m_strUnity3DObjName, "LoadPhotoCutTexture", strResult);
			
			//将调用的Activity关闭
			super.finish();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("PhotoCutActivity onCreate", "onCreate 01");
		super.onCreate(savedInstanceState);
		Log.d("PhotoCutActivity onCreate", "onCreate 02");
		
		//获取数据
        m_strUnity3DObjName = getIntent().getStringExtra("strUnity3DObjName");
        m_strParam_Caller = getIntent().getStringExtra("strParam_Caller");
        m_strParam_BaseType = getIntent().getStringExtra("strParam_BaseType");
        m_strParam_SavePath = getIntent().getStringExtra("strParam_SavePath");
        m_strParam_SizeX = getIntent().getStringExtra("strParam_SizeX");
        m_strParam_SizeY = getIntent().getStringExtra("strParam_SizeY");
        
        
        Log.d("PhotoCutActivity m_strUnity3DObjName", m_strUnity3DObjName);
        Log.d("PhotoCutActivity m_strParam_Caller", m_strParam_Caller);
        Log.d("PhotoCutActivity m_strParam_BaseType", m_strParam_BaseType);
        Log.d("PhotoCutActivity m_strParam_SavePath", m_strParam_SavePath);
        Log.d("PhotoCutActivity m_strParam_SizeX", m_strParam_SizeX);
        Log.d("PhotoCutActivity m_strParam_SizeY", m_strParam_SizeY);
        
        //设置文件保存路径
        imageUri_Capture = Uri.fromFile(new File(m_strParam_SavePath + "/" + FILE_NAME_CAPTURE));
        imageUri_Crop = Uri.fromFile(new File(m_strParam_SavePath + "/" + FILE_NAME_CROP));
        
        // Only the exact string "OpenCamera" starts the camera; any other value opens the gallery
        // picker.
        if(m_strParam_BaseType.equals("OpenCamera"))
        {
        	Intent intentCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        	//指定图片输出地址
        	intentCapture.putExtra(MediaStore.EXTRA_OUTPUT, imageUri_Capture);
        	startActivityForResult(intentCapture, ACTION_CAPTURE);
        }else
        {
        	//获取本地图像
        	startActivityForResult(new Intent(Intent.ACTION_PICK, null).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED), ACTION_PICK);
        }
	}
	
	@Override  
	public void onDestroy()
	{
		Log.d("PhotoCutActivity", "onDestroy");
		super.onDestroy();
	}
	
	//监听事件,截获返回按钮的事件  
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// Back finishes only on the first press, not on key repeats, and the event is still passed
    	// on to super.onKeyDown.
    	if(keyCode == KeyEvent.KEYCODE_BACK && 0 == event.getRepeatCount()) 
        {  
    		super.finish();
    	}
        return super.onKeyDown(keyCode, event);
    }
    
	@Override  
	protected void onPause()
	{
		Log.d("PhotoCutActivity", "onPause");
		// 程序暂停的时候执行
		super.onPause();  
	}
    
	@Override  
	protected void onRestart()
	{
		Log.d("PhotoCutActivity", "onRestart");
		// 程序从后台回到前台的时候执行
		super.onRestart();  
	}
	
	@Override  
	protected void onResume()
	{
		Log.d("PhotoCutActivity", "onResume");
		// 程序运行时执行
		super.onResume();  
	}
	
	@Override  
	protected void onStop()
	{
		Log.d("PhotoCutActivity", "onStop");
		// 程序停止的时候执行
		super.onStop();  
	}
	
    /**  
	    * 裁剪图片方法实现
	    */  
     public void startPhotoZoom_CAPTURE() 
     {
    	 Log.d("PhotoCutActivity", "startPhotoZoom_CAPTURE");
    	 // The sizes are parsed only here, so a non-numeric size throws when the crop starts.
    	 // Aspect 1:1 with sizes "256" and "256" asks for a 256x256 JPEG, which is written to
    	 // imageUri_Crop because return-data is false.
    	 Intent intent = new Intent("com.android.camera.action.CROP");
    	 intent.setDataAndType(imageUri_Capture, IMAGE_UNSPECIFIED);
    	 // crop为true是设置在开启的intent中设置显示的view可以剪裁
    	 intent.putExtra("crop", "true");
    	 intent.putExtra("scale", true);

    	 // aspectX aspectY 是宽高的比例
    	 intent.putExtra("aspectX", 1);
    	 intent.putExtra("aspectY", 1);

    	 // outputX,outputY 是剪裁图片的宽高
    	 intent.putExtra("outputX", Integer.parseInt(m_strParam_SizeX));
    	 intent.putExtra("outputY", Integer.parseInt(m_strParam_SizeY));
    	 intent.putExtra("return-data", false);

    	 intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri_Crop);
    	 intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
    	 startActivityForResult(intent, ACTION_CROP);
     }

	/**
	 * 裁剪图片方法实现
	 * @param uri
	 */
	public void startPhotoZoom_PICK(Uri uri)
	{
		Log.d("PhotoCutActivity", "startPhotoZoom_PICK");
		// Same crop request as startPhotoZoom_CAPTURE except for the input URI. Both use
		// ACTION_CROP, so onActivityResult ends both paths the same way.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri,IMAGE_UNSPECIFIED);
		//crop为true是设置在开启的 intent 中设置显示的view可以剪裁
		intent.putExtra("crop", "true");
		intent.putExtra("scale", true);

		//aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		//outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", Integer.parseInt(m_strParam_SizeX));
		intent.putExtra("outputY", Integer.parseInt(m_strParam_SizeY));
		intent.putExtra("return-data", false);

		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri_Crop); 
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, ACTION_CROP);
	}
	
}
