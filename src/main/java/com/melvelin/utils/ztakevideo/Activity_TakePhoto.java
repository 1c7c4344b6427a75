/*
 * Launches the camera to write a photo straight into a private file, crops it with the Crop
 * library, then shrinks the crop and returns its path to the caller. onCreate sets the two paths
 * and starts the capture. onActivityResult handles request code 10001 by starting the crop and
 * Crop.REQUEST_CROP by compressing, and onSaveInstanceState keeps both paths across recreation.
 */
package com.melvelin.utils.ztakevideo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class Activity_TakePhoto extends Activity
{
	public static final String TAG = "PHOTO";
	public static final int CODE_REQUEST = 3022;
	public static final String DATA_RETURN_FILEPATH = "DATA_RETURN_FILEPATH";
	private Activity activity =  this;
	private String filePathPhoto = "";
	private String filePathCrop = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE); 
		setContentView(R.layout.activity_takephoto);
		
		try
		{
			// The camera has already been started before recreation, so only the paths are
			// restored and capture is not launched a second time.
			if(savedInstanceState != null)
			{
				filePathPhoto = savedInstanceState.getString("filePathPhoto", "");
				filePathCrop = savedInstanceState.getString("filePathCrop", "");
				return;
			}
			filePathPhoto = getFilesDir().getAbsolutePath()+"/photo_"+System.currentTimeMillis()+".png";
			filePathCrop = getFilesDir().getAbsolutePath()+"/crop_"+System.currentTimeMillis()+".png";
			
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            if (Build.VERSION.SDK_INT >= 18)
                builder.detectFileUriExposure();
            
            Uri u = Build.VERSION.SDK_INT>=24 ? FileProvider.getUriForFile(activity, "com.melvelin.callcar.fileprovider", new File(filePathPhoto)) : Uri.fromFile(new File(filePathPhoto));
            Intent intentTK = new Intent( MediaStore.ACTION_IMAGE_CAPTURE);
            intentTK.putExtra("return-data", false);
            intentTK.putExtra(MediaStore.EXTRA_OUTPUT, u);
            startActivityForResult(intentTK, 10001);
		}
		catch(Exception e)
		{
			// Any exception here, including one from FileProvider, shows the message but leaves
			// the activity open.
			e.printStackTrace();
			Toast.makeText(this, "相机异常", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("filePathPhoto", filePathPhoto);
		outState.putString("filePathCrop", filePathCrop);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode,resultCode,data);
        try
        {
            // Any other result finishes without setResult, so the caller receives RESULT_CANCELED.
            if(resultCode == RESULT_OK)
            {
            	if(requestCode == 10001)
            	{
            		// The result Intent is not read. The crop takes the file the camera wrote at
            		// filePathPhoto and writes to filePathCrop, capped at 720 by 720.
            		Crop.of  (
								Build.VERSION.SDK_INT>=24 ? FileProvider.getUriForFile(activity, "com.melvelin.callcar.fileprovider", new File(filePathPhoto)) : Uri.fromFile(new File(filePathPhoto)),
								Build.VERSION.SDK_INT>=24 ? FileProvider.getUriForFile(activity, "com.melvelin.callcar.fileprovider", new File(filePathCrop)) : Uri.fromFile(new File(filePathCrop))
	            		)
	            		.withMaxSize(720,720)
	            		.start(activity);
            	}
            	if(requestCode == Crop.REQUEST_CROP)
            	{
            		String outPath = getFilesDir().getAbsolutePath()+"/"+System.currentTimeMillis()+".png";
            		// If compression fails, no result is set, so finishing returns RESULT_CANCELED
            		// without a path.
            		if(compressBitmap(filePathCrop, 500, outPath))
            		{
            			Intent intent = new Intent();
            			intent.putExtra(DATA_RETURN_FILEPATH, outPath);
            			setResult(RESULT_OK, intent);
            		}
            		activity.finish();
            	}
            }
            else
            	activity.finish();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
	}

	/**
	 * Samples down by the smaller of the width and height ratios, computed from a bounds-only
	 * decode. For 2160 by 3840 against 720 by 720 the ratios are 3 and 5, so 3, which the decoder
	 * rounds down to 2.
	 */
	private static Bitmap compressByResolution(String bitmapFilePath, int reqWidth, int reqHeight)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(bitmapFilePath, options);
		int width = options.outWidth;
		int height = options.outHeight;
		// 需要保存的最小边
		int inSampleSize = Math.min(width/reqWidth, height/reqHeight);
		if(inSampleSize<1)
			inSampleSize=1;
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeFile(bitmapFilePath, options);
		return bitmap;
	}
	
	/**
	 * 先等比缩放图片,再将大小压缩至sizeMax
	 * @param bitmapFilePath bitmap保存路径
	 * @param sizeMax 最大size,单位kb
	 * @param outFile 输出文件
	 * @return 是否成功
	 */
	public static boolean compressBitmap(String bitmapFilePath,int sizeMax,String outFile)
	{
		Log.i(TAG,"图片处理开始..");
		// 通过分辨率压缩图片
		Bitmap bitmap = compressByResolution(bitmapFilePath, 720, 720);
		if(bitmap == null)
		{
			Log.i(TAG,"bitmap 为空");
			return false;
		}
		int quality = 100;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
		Log.i(TAG,"图片分辨率压缩后："+outputStream.toByteArray().length/1024+"KB");
		// 通过质量压缩图片
		while(outputStream.toByteArray().length>sizeMax*1024)
		{
			// Quality falls from 100 by 60, 40, 20 or 10 per pass, depending on the current size.
			// With sizeMax 500, an 800 KB encode moves quality to 60 and is encoded again.
			int diff = setSubstractSize(outputStream.toByteArray().length/1024); 
			outputStream.reset();
			quality -= diff;
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
			Log.i(TAG,"图片压缩后："+outputStream.toByteArray().length/1024+"KB");
		}
		Log.i(TAG,"图片处理完成!"+outputStream.toByteArray().length/1024+"KB");
		// ok turns false if opening, writing or closing the file fails; the finally block closes
		// the stream whenever it was opened.
		boolean ok = true;
		FileOutputStream fileOutputStream = null;
		try
		{
			fileOutputStream = new FileOutputStream(new File(outFile));
			fileOutputStream.write(outputStream.toByteArray());
			fileOutputStream.flush();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			ok = false;
		}
		finally
		{
			if(fileOutputStream != null)
			{
				try
				{
					fileOutputStream.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					ok = false;
				}
			}
		}
		if(bitmap != null)
			bitmap.recycle();
		return ok;
	}
	/**
	 * 按比例压缩图片质量
	 * @param filePathSize 原始大小
	 * @return 递减值
	 */
	private static int setSubstractSize(int filePathSize)
	{
		// Thresholds are in KB, and the step shrinks as the image nears the limit.
		if(filePathSize > 1000)
			return 60;
		else if(filePathSize > 750)
			return 40;
		else if(filePathSize > 500)
			return 20;
		else
			return 10;
	}
}
