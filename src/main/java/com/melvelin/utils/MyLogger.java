/*
 * Logs messages at error level, under the tag MyLogger unless a tag is given.
 */
package com.melvelin.utils;

import android.util.Log;

/**
 * @brief:  MyLogger类
 */
public class MyLogger {

   public static void log(String message){
       Log.e("MyLogger",message);
   }

   public static void log(String Tag,String message){
        Log.e(Tag,message);
   }
}
