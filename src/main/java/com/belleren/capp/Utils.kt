/*
 * Wraps a private SharedPreferences file named by PREF_KEY for reading and writing booleans, longs
 * and strings. It also holds small helpers: guessing media type from a file name, a 200 ms
 * vibration, and checking whether a package is installed. The context may be null. Writes then
 * silently do nothing, while every read throws NullPointerException instead of returning its
 * default. Writes use commit, so they block until the value is stored and ignore the returned
 * success flag.
 */
package com.belleren.capp

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

import java.net.URLConnection

class Utils(private val context: Context?) {


    fun saveToSharedPreferencesBoolean(keyName : String, value : Boolean) {
        val sharedPreferences = context?.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE)
        // The safe calls skip the write entirely when context is null.
        sharedPreferences?.edit()?.putBoolean(keyName, value)?.commit()
    }

    fun saveToSharedPreferencesLong(keyName : String, value : Long) {
        val sharedPreferences = context?.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE)
        sharedPreferences?.edit()?.putLong(keyName, value)?.commit()
    }

    fun readFromSharedPreferencesLong(keyName : String): Long {
        val sharedPreferences = context?.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE)
        // A missing key yields 0. A null context throws NullPointerException rather than returning
        // 0.
        return sharedPreferences?.getLong(keyName, 0L) ?: throw NullPointerException()
    }

    fun readFromSharedPreferencesBoolean(keyName: String, defaultValue: Boolean): Boolean {
        val sharedPreferences = context?.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE)
        return sharedPreferences?.getBoolean(keyName, defaultValue) ?: throw NullPointerException()
    }

    /**
     * Reads a fixed key that defaults to false, and throws on a null context like the other reads.
     */
    val isCloneEnabled : Boolean
        get() {
            val sharedPreferences = context?.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE)
            return sharedPreferences?.getBoolean("show_clone_messenger_7", false) ?: throw NullPointerException()
        }

    fun saveToSharedPreferencesString(keyName : String, value :String) {
        val sharedPreferences = context?.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE)
        sharedPreferences?.edit()?.putString(keyName, value)?.commit()
    }

    fun readFromSharedPreferencesString(keyName : String, defaultValue : String): String? {
        val sharedPreferences = context?.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE)
        // The !! throws on a null context. With a non-null default, a missing key returns
        // defaultValue.
        return sharedPreferences!!.getString(keyName, defaultValue)
    }

    fun isImageFile(filePath : String): Boolean {
        // The guess uses only the file name's extension. An unknown extension yields null, which
        // counts as not an image.
        val type = URLConnection.guessContentTypeFromName(filePath)
        return type != null && type.startsWith("image")
    }

    fun isVideoFile(filePath : String): Boolean {
        val type = URLConnection.guessContentTypeFromName(filePath)
        return type != null && type.startsWith("video")
    }

    /**
     * Uses its own context parameter, not the constructor's. A null argument does nothing. API 26
     * and later use a one-shot effect at default amplitude, and older versions use the deprecated
     * duration call.
     */
    fun vibrate(context: Context?) {
        if (context != null) {
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                vibrator.vibrate(200)
            }
        }
    }

    fun isPackageExisted(targetPackage: String?, context: Context) : Boolean{
        val pm: PackageManager = context.packageManager
        return try {
            // getPackageInfo throws NameNotFoundException when the package is not found, and that
            // exception is turned into false.
            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
