/*
 * Lets the user take a camera photo or pick a gallery image, crops it to a square of the requested
 * size and tells a Unity object the cropped file's name. onCreate reads the intent extras, builds
 * the two file URIs under the save path and starts either the camera or the gallery picker.
 * onActivityResult then chains each step: a capture or pick result starts the crop, and a crop
 * result sends the message to Unity and finishes. The URIs and size strings set in onCreate are
 * shared by every later step, and a cancel at any step closes the activity.
 */
package com.solnovex.ssqyl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;

import java.io.File;

public class PhotoCutActivity extends Activity
{
    /*
	 * 需要定义一些activity返回动作代号，来区分不同的activity返回
	 */
	public static final int ACTION_NONE = 0;//操作空
	/**
	 * Request codes passed to startActivityForResult so onActivityResult can tell which step
	 * returned; they must stay distinct.
	 */
	public static final int ACTION_PICK = 2;//操作抽取图片
	public static final int ACTION_CAPTURE = 1;//操作摄像头拍照
	public static final int ACTION_CROP = 3;//操作裁剪
	
	public static final String IMAGE_UNSPECIFIED = "image/*";//image/*说明可以使用任意图片格式
	/**
	 * Both names are joined to the save path in onCreate; only the crop name is sent to Unity, so
	 * the receiver must add the path itself.
	 */
	public static final String FILE_NAME_CAPTURE = "Cut_Capture.jpg";
	public static final String FILE_NAME_CROP = "Cut_Crop.jpg";
	
	/**
	 * Set in onCreate and read by the crop methods, so they must not run before onCreate.
	 */
	Uri imageUri_Capture = null;
	Uri imageUri_Crop = null;
	
	String m_strUnity3DObjName = "";
	String m_strParam_Caller = "";
	String m_strParam_BaseType = "";
	String m_strParam_SavePath = "";
	/**
	 * Kept as strings and parsed with Integer.parseInt when a crop starts; a non-numeric value
	 * throws NumberFormatException there.
	 */
	String m_strParam_SizeX = "";
	String m_strParam_SizeY = "";
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		//说明有返回
		if(resultCode != RESULT_CANCELED)
		{
			// The camera writes the photo to imageUri_Capture, so this branch needs nothing from
			// the returned intent.
			if(requestCode == ACTION_CAPTURE)
			{
				Log.d("PhotoCutActivity onActivityResult", "ACTION_CAPTURE");
				//拍照完成后，开启裁剪流程
				startPhotoZoom_CAPTURE();
			}
			// The crop writes to imageUri_Crop and may return no intent, so only the pick needs it.
			if(intent != null || requestCode == ACTION_CROP)
			{
				// Gallery picks report the chosen image only as the intent's data URI, which
				// becomes the crop source.
				if(requestCode == ACTION_PICK) 
				{ 
					Log.d("PhotoCutActivity onActivityResult", "ACTION_PICK");
					//拾取图片后，开启裁剪流程
					startPhotoZoom_PICK(intent.getData()); 
				} 
				if(requestCode == ACTION_CROP) 
				{ 
					Log.d("PhotoCutActivity onActivityResult", "ACTION_CROP");
					//拍照和拾取流程都有裁剪，最后达到相同的裁剪图片结果
					
					String strResult = "";
					// For a caller of "Avatar" the message is "Avatar|Cut_Crop.jpg".
					strResult += m_strParam_Caller;
					strResult += "|";
					strResult += FILE_NAME_CROP;
					
					Log.d("PhotoCutActivity ReadyFinish", strResult);
					// Invokes LoadPhotoCutTexture on the named Unity object, passing the caller
					// and file name.
					MainActivity.SendMessageToUnity(PhotoCutActivity.this, m_strUnity3DObjName, "LoadPhotoCutTexture", strResult);
					
					super.finish();
				} 
				super.onActivityResult(requestCode, resultCode, intent); 
			}
		}
		else
		{
			// A cancel at any step sends nothing to Unity and closes this activity.
			super.finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d("PhotoCutActivity onCreate", "onCreate 01");
		super.onCreate(savedInstanceState);
		Log.d("PhotoCutActivity onCreate", "onCreate 02");
		
		// Keys must match the extras the launching code puts on the intent; a missing key yields
		// null.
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
		
		// With a save path of "/data/x", the capture file is "/data/x/Cut_Capture.jpg" and the
		// crop file "/data/x/Cut_Crop.jpg".
		imageUri_Capture = Uri.fromFile(new File(m_strParam_SavePath + "/" + FILE_NAME_CAPTURE));
		imageUri_Crop = Uri.fromFile(new File(m_strParam_SavePath + "/" + FILE_NAME_CROP));
		
		// Any base type other than exactly "OpenCamera" falls through to the gallery picker.
		if(m_strParam_BaseType.equals("OpenCamera") == true)
		{
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			//指定调用相机拍照后照片的储存路径
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri_Capture);
			startActivityForResult(intent, ACTION_CAPTURE);
		}
		else
		{
			Intent intent = new Intent(Intent.ACTION_PICK, null);  
	        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);  
	        startActivityForResult(intent, ACTION_PICK);
		}
	}
	
	@Override
	public void onDestroy()
	{
		Log.d("PhotoCutActivity", "onDestroy");
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first back event finishes; repeated events from a held key are ignored, and
		// nothing is sent to Unity.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			super.finish();
		}
    	
        return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause()
	{
		Log.d("PhotoCutActivity", "onPause");
		super.onPause();
	}
	
	@Override
	protected void onRestart()
	{
		Log.d("PhotoCutActivity", "onRestart");
		super.onRestart();
	}
	
	@Override
	protected void onResume()
	{
		Log.d("PhotoCutActivity", "onResume");
		super.onResume();
	}

	@Override
	protected void onStop()
	{
		Log.d("PhotoCutActivity", "onStop");
		super.onStop();
	}
	
	//裁剪图片  
	public void startPhotoZoom_CAPTURE() 
	{
		Log.d("PhotoCutActivity", "startPhotoZoom_CAPTURE");
		
		// aspectX and aspectY of 1 force a square selection, which is then scaled to outputX by
		// outputY.
		Intent intent = new Intent("com.android.camera.action.CROP");  
		//设置数据为imageUri_Capture
        intent.setDataAndType(imageUri_Capture, IMAGE_UNSPECIFIED);  
        //开启裁剪
        intent.putExtra("crop", "true");  
        //允许缩放
        intent.putExtra("scale", true);
        //X方向上的比例
        intent.putExtra("aspectX", 1);  
        //Y方向上的比例
        intent.putExtra("aspectY", 1);  
        //裁剪区的宽
        intent.putExtra("outputX", Integer.parseInt(m_strParam_SizeX));  
        //裁剪区的高
        intent.putExtra("outputY", Integer.parseInt(m_strParam_SizeY));  
        //不返回Bitmap对象
        intent.putExtra("return-data", false);  
        //指定保存路径
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri_Crop);
        // JPEG matches the .jpg crop file name.
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());  

        startActivityForResult(intent, ACTION_CROP);
	} 
	
	//裁剪图片  
	public void startPhotoZoom_PICK(Uri uri)
	{
		Log.d("PhotoCutActivity", "startPhotoZoom_PICK");
		
		// Same crop settings as the capture path; only the source differs, here the URI returned
		// by the gallery.
		Intent intent = new Intent("com.android.camera.action.CROP");  
		//设置数据为uri
        intent.setDataAndType(uri, IMAGE_UNSPECIFIED);  
        //开启裁剪
        intent.putExtra("crop", "true");  
        //允许缩放
        intent.putExtra("scale", true);
        //X方向上的比例
        intent.putExtra("aspectX", 1);  
        //Y方向上的比例
        intent.putExtra("aspectY", 1);  
        //裁剪区的宽
        intent.putExtra("outputX", Integer.parseInt(m_strParam_SizeX));  
        //裁剪区的高
        intent.putExtra("outputY", Integer.parseInt(m_strParam_SizeY));  
        //不返回Bitmap对象
        intent.putExtra("return-data", false);  
        //指定保存路径
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri_Crop);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());  

        startActivityForResult(intent, ACTION_CROP);
	}

}
