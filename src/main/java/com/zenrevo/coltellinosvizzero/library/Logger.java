/*
 * Writes debug and error lines to the Android log under one shared tag, each prefixed with the
 * caller's object name; nothing is written when Common.WRITE_LOG is false.
 */
package com.zenrevo.coltellinosvizzero.library;

import android.util.Log;

public class Logger 
{
    private static final String APPNAME= "ABB";
    public static void LogMessage(String objname, String message)
    {
         if(Common.WRITE_LOG)
         {
               String str = objname+": "+message;
               Log.d(APPNAME,str);
         }
    }
    public static void LogException(String objname, String message)
    {
          if(Common.WRITE_LOG)
          {
               String str = objname+": "+message;
               Log.e(APPNAME,str);
          }
    }
}
