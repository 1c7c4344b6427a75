/*
 * Lets the user pick a gallery image, copies it into the app's private files directory, crops it
 * with the Crop library, then shrinks the crop and returns its path to the caller. onCreate sets
 * the two file paths and launches the picker. onActivityResult then runs twice, first for request
 * code 10001 and then for Crop.REQUEST_CROP, and both steps use those paths, which
 * onSaveInstanceState keeps across recreation.
 */
package com.melvelin.utils.ztakevideo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Activity_PickPhoto extends Activity
{
	public static final String TAG = "PHOTO";
	public static final int CODE_REQUEST = 3023;
	/**
	 * Extra key for the final compressed file's absolute path in the result Intent.
	 */
	public static final String DATA_RETURN_FILEPATH = "DATA_RETURN_FILEPATH";
	private Activity activity =  this;
	private String filePathPhoto = "";
	private String filePathCrop = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE); 
		setContentView(R.layout.activity_pickphoto);
		
		try
		{
			// After recreation the picker has already been launched, so only the paths are
			// restored and it is not started again.
			if(savedInstanceState != null)
			{
				filePathPhoto = savedInstanceState.getString("filePathPhoto", "");
				filePathCrop = savedInstanceState.getString("filePathCrop", "");
				return;
			}
			// Both files live in getFilesDir(); the photo_ and crop_ prefixes keep the names apart
			// even when both calls read the same millisecond.
			filePathPhoto = getFilesDir().getAbsolutePath()+"/photo_"+System.currentTimeMillis()+".png";
			filePathCrop = getFilesDir().getAbsolutePath()+"/crop_"+System.currentTimeMillis()+".png";
			
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            if (Build.VERSION.SDK_INT >= 18)
                builder.detectFileUriExposure();
            
			Intent intentInsert = new Intent(Intent.ACTION_PICK,null);
			intentInsert.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
			startActivityForResult(intentInsert, 10001);
		}
		catch(ActivityNotFoundException h)
		{
			// Only a missing picker app is caught here, and the activity stays open after the
			// message.
			Toast.makeText(this, "无法打开相册", Toast.LENGTH_LONG).show();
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
            		Uri imageUri = data.getData();
            		if (imageUri == null) 
            		{
            			Toast.makeText(activity, "无法获取照片", Toast.LENGTH_LONG).show();
                		activity.finish();
            		    return;
            		}
            		
            		// 复制文件到app私有目录
            		try
            		{
						// A failed copy ends the activity with a message and no result, before any
						// crop starts.
						copyUriToFile(imageUri, new File(filePathPhoto));
					}
            		catch (IOException e)
            		{
						e.printStackTrace();
	            		Toast.makeText(activity, "读取照片失败", Toast.LENGTH_LONG).show();
	            		activity.finish();
	            		return;
					}
	            	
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
            		if(!compressBitmap(filePathCrop, 500, outPath))
            		{
            			Toast.makeText(activity, "读取照片失败", Toast.LENGTH_LONG).show();
            			activity.finish();
            			return;
            		}
            		Intent intent = new Intent();
            		intent.putExtra(DATA_RETURN_FILEPATH, outPath);
            		setResult(RESULT_OK, intent);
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
	
	// 复制文件到app私有目录
	private void copyUriToFile(Uri uri, File destinationFile) throws IOException 
	{
		// Copies the content URI through the ContentResolver in 1 KB chunks. Try-with-resources
		// closes both streams, and a null input stream becomes an IOException for the caller.
		try (InputStream in = getContentResolver().openInputStream(uri);
				OutputStream out = new FileOutputStream(destinationFile)) {
		    if (in == null) {
		        throw new IOException("无法打开输入流");
		    }

		    byte[] buffer = new byte[1024];
		    int length;
		    while ((length = in.read(buffer)) != -1) {
		        out.write(buffer, 0, length);
		    }
		}
	}

	/**
	 * Decodes the bounds first, then the pixels with a sample size taken from the smaller of the
	 * width and height ratios. A 4000 by 3000 image against 1024 by 720 gives ratios 3 and 4, so
	 * 3, which the decoder rounds down to 2. Images smaller than the request keep a sample size of
	 * 1.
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
		Bitmap bitmap = compressByResolution(bitmapFilePath, 1024, 720);
		if(bitmap == null)
		{
			Log.i(TAG,"bitmap 为空");
			return false;
		}
		// Encodes to memory first, so the loop can measure the JPEG size before anything touches
		// disk.
		int quality = 100;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
		Log.i(TAG,"图片分辨率压缩后："+outputStream.toByteArray().length/1024+"KB");
		// 通过质量压缩图片
		while(outputStream.toByteArray().length>sizeMax*1024)
		{
			// Each pass re-encodes the same bitmap at a lower quality, with the step chosen from
			// the current size in KB. With sizeMax 500, a 1200 KB encode drops quality by 60 to
			// 40; if that yields 600 KB, it drops 20 more to 20.
			int diff = setSubstractSize(outputStream.toByteArray().length/1024); 
			outputStream.reset();
			quality -= diff;
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
			Log.i(TAG,"图片压缩后："+outputStream.toByteArray().length/1024+"KB");
		}
		Log.i(TAG,"图片处理完成!"+outputStream.toByteArray().length/1024+"KB");
		// A write failure recycles the bitmap and returns false.
		try (FileOutputStream fileOutputStream = new FileOutputStream(new File(outFile)))
		{
			fileOutputStream.write(outputStream.toByteArray());
			fileOutputStream.flush();
			fileOutputStream.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			bitmap.recycle();
			return false;
		}
		if(bitmap != null)
			bitmap.recycle();
		return true;
	}
	/**
	 * 按比例压缩图片质量
	 * @param filePathSize 原始大小
	 * @return 递减值
	 */
	private static int setSubstractSize(int filePathSize)
	{
		// Size thresholds are in KB, so larger files lose quality in bigger steps.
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
