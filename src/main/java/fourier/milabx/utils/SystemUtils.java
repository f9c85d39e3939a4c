/*
 * Static helpers for device, storage, memory and runtime permission checks. checkPermission drives
 * the permission flow: it asks the system whether the permission is held, then whether a rationale
 * is due, then reads a per-permission first-time flag kept in the MiLABX shared preferences. It
 * reports one of four outcomes to a PermissionAskListener. The first-time flag is written false
 * the first time a request is reported, so later denials without a rationale are reported as
 * disabled.
 */
package fourier.milabx.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import androidx.core.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.view.WindowManager;

import fourier.milabx.MiLABXApplication;

import java.io.File;
import java.io.IOException;

public class SystemUtils {
    final static private long MIN_BYTES_FREE = 1000000; //1 MB min

    /**
     * Valid here means only that the path can be canonicalized without an IOException; the file
     * does not need to exist.
     */
    public static boolean isFilenameValid(String filename) {
        File   file;
        String canonicalPath;

        file = new File(filename);
        try {
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public static void unlockScreen(Activity activity) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
    
    /**
     * Kills the app's own process at once, so the process ends here.
     */
    public static void quit(){
    	android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    public static void GC(){Runtime.getRuntime().gc();}
    
    /**
     * A device whose phone type is PHONE_TYPE_NONE is counted as a tablet.
     */
    public static boolean isTabletDevice(Context context){
    	TelephonyManager manager = ( TelephonyManager ) context.getSystemService( Context.TELEPHONY_SERVICE );
    	if( manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE )
    		return true;
    	return false;
    }
    
	/**
	 * Reads the system status_bar_height dimension in pixels; the result is 0 when that identifier
	 * is not found.
	 */
	public static int getStatusBarHeight() { 
	      int result = 0;
	      int resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
	      if (resourceId > 0) {
	          result = Resources.getSystem().getDimensionPixelSize(resourceId);
	      } 
	      return result;
	}
	
	public static int getScreenHeight() { 
		return Resources.getSystem().getDisplayMetrics().heightPixels;
	}
    

	/**
	 * External storage must be mounted. When mustBeWritable is true the result is canWrite alone
	 * and mustBeRead is not checked; otherwise readability is checked only when mustBeRead is set.
	 */
	public static boolean checkThatSdCardOk( boolean mustBeWritable, boolean mustBeRead ) {
		if( Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			File sdCardPath = Environment.getExternalStorageDirectory();
			if( mustBeWritable ) return sdCardPath.canWrite();
			if( mustBeRead && sdCardPath.canRead() == false ) return false;
			return true;
		}
		return false;
	}
	
    public static boolean deleteInternalFile(String fileName){
    	return MiLABXApplication.sharedInstance().getApplicationContext().deleteFile(fileName);
    }
    
    /**
     * True only when the file existed and is gone after delete; a missing file or any exception
     * gives false.
     */
    public static boolean deleteExternalFile(String path){
    	try {
	    	File f = new File(path);
	        if(f.exists()) {
		        f.delete();
	        	return !f.exists();
		    } else return false;
    	} catch (Exception e) {
    		return false;
    	}
    }

    
    private static final String PERMISSION_PREFS_NAME = "MiLABX";
    /**
     * Stores the flag under the permission name as its key; MODE_MULTI_PROCESS is used for both
     * the write and the read.
     */
    public static void firstTimeAskingPermission(Context context, String permission, boolean isFirstTime){
        SharedPreferences sharedPreference = context.getSharedPreferences(PERMISSION_PREFS_NAME, Context.MODE_MULTI_PROCESS);
        sharedPreference.edit().putBoolean(permission, isFirstTime).apply();
    }

	public static boolean isFirstTimeAskingPermission(Context context, String permission){
	    // Defaults to true, so a permission that was never recorded counts as a first-time
	    // request.
	    return context.getSharedPreferences(PERMISSION_PREFS_NAME, Context.MODE_MULTI_PROCESS).getBoolean(permission, true);
	}
	
	public static boolean isEnoughMemoryRemaining(){
		return getAppTotalFreeBytesOld() >= MIN_BYTES_FREE;
	}
    
	/**
	 * Free heap = max heap - currently allocated heap + free part of the allocated heap. For
	 * example, max 256 MB, allocated 64 MB and free 16 MB give 192 + 16 = 208 MB.
	 */
	public static long getAppTotalFreeBytesOld() {
	    long total, usedMemInBytes, freeMemInBytes;
	    
	    total = Runtime.getRuntime().maxMemory();
	    usedMemInBytes = total - Runtime.getRuntime().totalMemory();
	    freeMemInBytes = usedMemInBytes + Runtime.getRuntime().freeMemory(); 
	    
	    return freeMemInBytes;
	}
	
	/**
	 * Runtime permissions start at Android M (API 23); below that level nothing needs to be asked.
	 */
	public static boolean shouldAskPermission() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
	}

	/**
	 * True only on M or later when the permission is not yet granted.
	 */
	private static boolean shouldAskPermission(Context context, String permission){
	    boolean shouldAsk = false;
	    if (shouldAskPermission()) {
	        int permissionResult = ActivityCompat.checkSelfPermission(context, permission);
	        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
	        	shouldAsk = true;
	        }
	    }
		return shouldAsk;
	}
	
	public interface PermissionAskListener {
	     void onPermissionAsk(String permission);
	     void onPermissionPreviouslyDenied(String permission);
	     void onPermissionDisabled(String permission);
	     void onPermissionGranted();
	  }

	/**
	 * When the permission is not held, context must be an Activity, because it is cast for the
	 * rationale check.
	 */
	public static void checkPermission(Context context, String permission, PermissionAskListener listener){
	    
	    // If permission is not granted
	    if (shouldAskPermission(context, permission)){
	        // If permission denied previously
	        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)context, permission)) {
	            listener.onPermissionPreviouslyDenied(permission);
	        } else {
	            // Permission denied or first time requested
	            if (isFirstTimeAskingPermission(context, permission)){
	                // The flag is cleared before the listener is told, so the next check of a
	                // still-denied permission with no rationale reports onPermissionDisabled.
	                firstTimeAskingPermission(context, permission, false);
	                listener.onPermissionAsk(permission);
	            } else {
	                // Permission denied permanently
	            	listener.onPermissionDisabled(permission);
	            }
	        }
	    } else {
	        // Permission already granted
	    	listener.onPermissionGranted();
	    }
	}
    /**
     * Unwraps ContextWrapper layers recursively until an Activity is found; returns null for a
     * null context or for a base context that is not a wrapper.
     */
    private static Activity getActivity(Context context) {
        if (context == null) {
            return null;
        } else if (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            } else {
                return getActivity(((ContextWrapper) context).getBaseContext());
            }
        }

        return null;
    }

}
