/*
 * Static helpers shared across the app: byte-order swaps, number rounding and formatting, file
 * naming and lookup, stream reading, MD5 and CRC checks, hex dumps, and screen, background and
 * network queries. getFileByType and getActivityMakerFullPath, and getFileNameBasedOnType for
 * en_activityObb, read the Context stored by init, so init must run first or they throw a
 * NullPointerException. Icon kinds map to bare names in the app's private files directory, while
 * activity files resolve under Global.ACTIVITIES_PATH plus the package name. The other helpers
 * take their Context as an argument.
 */
package fourier.logger.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class Utils
{
	public static final String CHARSET_NAME_UTF_8 = "UTF-8", CHARSET_NAME_UTF_16 = "UTF-16",TAG_NET="NET";
	
	public static final int INTEGER_SIZE = 4; // integer = 4 bytes
	public static final int DOUBLE_SIZE = 8; // double = 8 bytes
	public static final int CHAR_SIZE = 2; // char = 2 bytes
	public static final int BOOLEAN_SIZE = 1; // boolean = 1 bytes
	public static final int SHORT_SIZE = 2;// short = 2 bytes

	/**
	 * Null means not yet computed; isDebugBuild(Context) fills it on its first call and reuses it
	 * afterwards.
	 */
	private static Boolean isDebugBuild=null;
	private static final String LOCALE_FRANCH="fr";
	static final String LOCALE_RUSSIAN="ru";

	/**
	 * Set only by init, and read by the file helpers below.
	 */
	private static Context mContext = null;


	/**
	 * The Short argument is unboxed, so null throws a NullPointerException. Example: 0x1234
	 * becomes 0x3412.
	 */
	public static short reverseShort(Short s)
	{
		return Short.reverseBytes(s);
	}

	/**
	 * Example: 0x11223344 becomes 0x44332211, returned boxed.
	 */
	public static Integer reverseInt(int i)
	{
		return Integer.reverseBytes(i);
	}

	// swaps the byte order of a double
	public static double reverseDouble(double d)
	{
		// Writes the eight bytes big-endian and reads them back little-endian from index 0, which
		// reverses their order. The result is a meaningful number only when the input came from
		// data of the opposite byte order.
		return ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putDouble(d).order(ByteOrder.LITTLE_ENDIAN).getDouble(0);
	}

	public static void init(Context mcontext)
	{
		// Must be called before getFileByType or getActivityMakerFullPath, and before
		// getFileNameBasedOnType with en_activityObb, because they dereference mContext.
		mContext = mcontext;


	}

	public static Context getContext()
	{

		// Returns null until init has been called.
		return mContext;
	}	
	
	
	/**
	 * Get a file by it's file Path
	 * @param filePath
	 * @param _enType , use this variable to know if we need to search files on obb folder (for activities)
	 * @return null if file is not exist, a file Object if the file is exists on the device
	 */
	public static File getFileByType(String filePath, EN_fileTypes _enType)
	{
		File file = null;
		boolean b_files_dir = false;
		
		// A null _enType throws a NullPointerException here. The four icon kinds select the
		// private files directory, and en_activityObb falls through to the external path.
		switch (_enType)
		{
		case en_topicsIcon:
		case en_activityIcon:
		case en_activityNavIcon:
		case en_topicNavIcon:
			b_files_dir = true;
			break;

		default:
			break;
		}

		if(b_files_dir)
		{
			// getFileStreamPath resolves a bare name inside the app's files directory, and it
			// throws IllegalArgumentException if the name contains a path separator.
			file = mContext.getFileStreamPath(filePath);
		}
		else
		{
			// filePath is appended as given, so it is treated as relative to the package folder
			// under the obb root.
			file = new File(getActivityMakerFullPath() + filePath);
		}
		
		
		// A missing path yields null rather than a File. A directory counts as existing here,
		// unlike in isFileExists.
		if(file.exists())
			return file;
		else
			return null;
	} // getFileByType ()
	
	public static String getActivityMakerFullPath ()
	{
		// Yields ACTIVITIES_PATH + package name + separator, e.g. <external
		// storage>/Android/obb/<package>/.
		return Global.ACTIVITIES_PATH + mContext.getPackageName() + File.separator;
	} // getActivityMakerFullPath ()

	/**
	 * Builds the local file name of an id, based on the file type
	 * @param _id
	 * @param _enType
	 */
	public static String getFileNameBasedOnType(String _id, EN_fileTypes _enType)
	{
		String fileName = "";
		// Every current constant has a case, so the default branch is never reached.
		switch (_enType)
		{
		case en_activityIcon:
			// Example: id "42" with en_activityIcon gives "activities_icon_42".
			fileName = Global.LOCAL_FOLDER_PATH_ACTIVITIES_ICONS + _id;
			break;
		case en_topicsIcon:
			fileName = Global.LOCAL_FOLDER_PATH_TOPICS_ICONS + _id;
			break;
		case en_topicNavIcon:
			fileName = Global.LOCAL_FOLDER_PATH_TOPICS_NAV_ICONS + _id;
			break;
		case en_activityNavIcon:
			fileName = Global.LOCAL_FOLDER_PATH_ACTIVITIES_NAV_ICONS + _id;
			break;
		case en_activityObb:
			// Unlike the icon kinds, which return bare names, this returns an absolute path.
			fileName = getActivityMakerFullPath() +  _id;
			break;
			
		default:
			return null;
		}
		return fileName;
	} // getFileNameBasedOnType ()

	
	/**
	 * @param filePath - full path of that file
	 * @return true if this file is exists, false otherwise ;
	 */
	public static boolean isFileExists(String filePath)
	{
	// A null path, a missing path and a directory all give false.
	if(filePath == null)
	return false;
		else
		{
			File file = new File(filePath);
			
			if (file.exists() && !file.isDirectory())
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}


	public static boolean isLangRussian(){
		// Compares the default locale's language code, ignoring case.
		return Locale.getDefault().getLanguage().equalsIgnoreCase(LOCALE_RUSSIAN);
	}

	public static boolean isLangFranch(){
		return Locale.getDefault().getLanguage().equalsIgnoreCase(LOCALE_FRANCH);
	}

	public static double roundNumber(double val, int acc){
		// Builds 10^acc by repeated multiplication, so an acc of zero or below leaves temp at 1
		// and rounds to a whole number. Example: val 3.14159 with acc 2 gives temp 100,
		// Math.round(314.159) = 314, and 314/100 = 3.14.
		double temp = 1;
		for (int i=0; i<acc; i++){
			temp *= 10;
		}
		long t = Math.round(temp * val);
		return (double) t/temp;
	}

	public static String Double2String(double dvalue, int acc, boolean hasPlus, boolean isSign) {
		// Rounds to six decimals first, so any nonzero value under 5e-7 becomes 0 and is printed
		// as zero.
		dvalue = Utils.roundNumber(dvalue, 6);
		// Keeps all acc digits when isSign is set, or when a tiny nonzero value would lose every
		// significant digit. Example: 0.0005 with acc 2 prints "0.00" instead of the trimmed "0".
		// String.format uses the default locale, so the decimal separator follows it (a comma
		// under French, for instance).
		if(isSign || ((dvalue!=0) && ((Math.abs(dvalue)<1E-3 && acc < 3) || (Math.abs(dvalue)<1E-4 && acc < 4) ||
				(Math.abs(dvalue)<1E-5 && acc < 5) || (Math.abs(dvalue)<1E-6 && acc < 6) || (Math.abs(dvalue)<1E-7 && acc < 7))))
		{
			String val;
			if(hasPlus)
				val = String.format("%+." + acc + "f", dvalue);
			else
				val = String.format("%." + acc + "f", dvalue);
			return val.replace('e', 'E');
		}
		else
		{
			// drop trailing zero digits from the precision
			String val = String.valueOf((int) (dvalue * Math.pow(10, acc)));
			if(val.length() > 10)
				val = val.substring(0, 10);

			long v = 0;
			try {
				v = Long.valueOf(val);
			} catch(NumberFormatException e){}
			// A value of 0 strips all digits, so zero prints as "0", or "+0" when hasPlus is set.
			while ((acc > 0) && ((v % 10) == 0)) {
				v /= 10;
				acc--;
			}
			if(hasPlus)
				val = String.format("%+." + acc + "f", dvalue);
			else
				val = String.format("%." + acc + "f", dvalue);
			return val;
		}
	}

	public static int getStringWidth(Paint paint, String str) {
		Rect rect = new Rect();
		// Measures the tight bounds of the drawn glyphs, which can differ from the advance width
		// reported by Paint.measureText.
		paint.getTextBounds(str, 0, str.length(), rect);
		return rect.width();
	}

	public static double getFontHeight(Paint paint) {
		// ascent() is negative, so this difference is the full height from top to bottom of the
		// glyphs, excluding extra line spacing.
		return paint.descent() - paint.ascent();
	}

	public static double GetRoundVal(double value, double round_interval){
		if (value == 0.0)
			return value;

		// Truncates toward zero to a multiple of the interval. Example: 7.8 with 2.5 gives
		// (int)3.12 = 3, so 7.5, and -7.8 gives -7.5. An interval of 0 yields 0, because
		// (int)Infinity * 0.0 is 0.
		return (int)(value / round_interval) * round_interval;
	}
	
	
	public static String stringToMD5(String md5) 
	{
	    try {
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        md.reset();
	        // Hashes the string's bytes in the platform default charset.
	        md.update(md5.getBytes());
	        byte[] array = md.digest();
	        // The positive BigInteger drops leading zero bytes and prints lowercase hex, so the
	        // loop pads the result back to 32 characters.
	        md5 = new BigInteger(1,array).toString(16);
	        while(md5.length()< 32)
	            md5 = "0" + md5;
	        return md5; 
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	        return null;
	    }
	}

	public static String streamToString(InputStream is) {
		// Decodes as UTF-8 in 1024-char chunks. On an error it prints the trace and returns the
		// text read so far, and it leaves the stream open for the caller to close.
		Writer writer = new StringWriter();

		char[] buffer = new char[1024];
		try {
			Reader reader = new BufferedReader(
					new InputStreamReader(is, "UTF-8"));
			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return writer.toString();
	}
	
	public static void showToast (Context context, int stringId)
	{
		Toast.makeText(context, context.getString(stringId), Toast.LENGTH_LONG).show();
	}

	@SuppressWarnings("unchecked")
    public static <T> T getObject (Message msg)
	{
		// Because the cast is unchecked, a wrong T fails with ClassCastException where the caller
		// uses the result, not here.
		return (T) msg.obj;
	}
	
	public static String removeExtension(String filename)
	{
		// Cuts at the last dot, so "a.tar.gz" gives "a.tar" and ".bashrc" gives "".
		if (filename.contains("."))
		{
			return filename.substring(0, filename.lastIndexOf('.'));
		}
		else
			return filename;
	}
	
	public static String discardPath(String fullpath)
	{
		// With no separator, lastIndexOf returns -1 and the whole string is returned. "/a/b/c.txt"
		// gives "c.txt".
		return fullpath.substring(fullpath.lastIndexOf(File.separator) + 1);
	}
	
	public static String getPath(String fpath)
	{
	 // Keeps the trailing separator, so "/a/b/c.txt" gives "/a/b/"; a name without a separator
	 // gives "".
	 return	fpath.substring(0, fpath.lastIndexOf(File.separator) + 1);
	}
	
	
	public static String getAppVersionName(Context context)
	{
		PackageManager manager = context.getPackageManager();
		PackageInfo info;
		try
		{
			// If the package lookup fails, the method returns "0.0" instead of a version.
			info = manager.getPackageInfo(context.getPackageName(), 0);
		}
		catch (NameNotFoundException e)
		{
			e.printStackTrace();
			return "0.0";
		}

		return info.versionName;
	}

	public static int getFileSizeFromUrl(String url) throws MalformedURLException, IOException
	{
		URL u; 
		URLConnection uc = null;

		u = new URL(url);
		uc = u.openConnection();
		// This opens a network connection, so on Android it must not run on the main thread.
		// getContentLength returns -1 when the length is unknown or does not fit in an int.
		uc.connect();

		return uc.getContentLength();
	}
	
	
	/**
	* Function to get the screen size, and use lower API activities depends on the OS version
	* @param Display - of the current screen
	* @return Point 
	*/
	public static Point getScreenSize(Display display)
	{
		// Display.getSize is available only from API 13, so older versions use the deprecated
		// width and height getters.
		if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) >= 13)
		{
			return getScreenSizeAfterApi_13(display);
		}
		else
		{
			return getScreenSizeBeforeApi_13(display);
		}
	}

	
	@SuppressWarnings("deprecation")
    private static Point getScreenSizeBeforeApi_13(Display display)
	{
		return new Point(display.getWidth(), display.getHeight());
	}
	
	
	@SuppressLint("NewApi")
    private static Point getScreenSizeAfterApi_13(Display display)
	{
		Point result = new Point();
		
		display.getSize(result);

		return result;
	}

	public static boolean isDebugBuild(Context context) {
		// Computed once and then cached, so later calls ignore their context argument.
		if(isDebugBuild==null) {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = null;
			try {
				info = manager.getPackageInfo(context.getPackageName(), 0);
				// Reads the FLAG_DEBUGGABLE bit set from the manifest's debuggable attribute.
				isDebugBuild = (0 != (info.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
			} catch (NameNotFoundException e) {
				isDebugBuild = false;
				e.printStackTrace();
			}
		}
		return isDebugBuild.booleanValue();
	}

	public static int getRandomColor() {
		// Math.random() is below 1, so each channel ranges from 0 to 254 and never reaches 255.
		int r = (int) (Math.random() * 255);
		int g = (int) (Math.random() * 255);
		int b = (int) (Math.random() * 255);
		return Color.rgb(r, g, b);
	}

	public static int[] convertIntegers(List<Integer> integers)
	{
		int[] ret = new int[integers.size()];
		Iterator<Integer> iterator = integers.iterator();
		for (int i = 0; i < ret.length; i++)
		{
			// A null element throws a NullPointerException on intValue().
			ret[i] = iterator.next().intValue();
		}
		return ret;
	}

    public static boolean HasInternetConnection(Context context)
    {
        ConnectivityManager _ConnectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo _ConnectStatus = _ConnectMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as no
        // connection.
        return (_ConnectStatus != null) && _ConnectStatus.isConnected();
    }

	public static long getFileLength(Context context, String path, String fileName)
    {
		// A null path means fileName lives in the app's files directory. There available() on a
		// freshly opened stream gives the file size as an int, and a missing file gives 0.
		if(path == null)
		{
			FileInputStream fis = null;
			try
	        {
		        fis = new FileInputStream(context.getFilesDir() + File.separator  + fileName);
	        }
	        catch (FileNotFoundException e)
	        {
		       return 0;
	        }
			try
	        {
		        return fis.available();
	        }
	        catch (IOException e)
	        {
		        return 0;
	        }
			finally
			{
				try
                {
	                fis.close();
                }
                catch (IOException e)
                {
	                e.printStackTrace();
                }
			}
		}
		else
		{
			// Adds a separator so that both "dir" and "dir/" work as the path.
			if(!path.endsWith(File.separator))
			{
				path += File.separator;
			}
			
			File f = new File(path + fileName);
			// File.length() returns 0 for a missing file, matching the other branch.
			return f.length();
			
		}
	}

    public static String rawResourceToString(Context context, int resourceId, String charsetName)
    {
        Resources res = context.getResources();
        InputStream is = res.openRawResource(resourceId);
        // InputStreamToString closes the resource stream.
        return InputStreamToString(is, charsetName);
    }

    /**
     * Always closes the stream. It returns null on an unsupported charset, on a read error, or
     * when closing fails, since the return in the finally block replaces any result.
     */
    public static String InputStreamToString(InputStream is, String charsetName)
    {
    	Writer writer = new StringWriter();
    	String result = null;
    	
        char[] buffer = new char[1024];
        try
        {
        	try 
        	{
        		Reader reader = new BufferedReader(new InputStreamReader(is, charsetName));
        		try
        		{
		        	int n;
		            while ((n = reader.read(buffer)) != -1)
		            {
		                writer.write(buffer, 0, n);
		            }
		            result = writer.toString();
        		}
        		catch (IOException e)
        		{
        			e.printStackTrace();
        		}
		    } 
        	catch (UnsupportedEncodingException e)
        	{
        		e.printStackTrace();
        	}
        }
        finally
        {
        	try
            {
        		is.close();
            }
            catch (IOException e)
            {
	            e.printStackTrace();
	            return null;
            }
        }
        return result;
    }

	/**
	 * Both branches set the same drawable; setBackground exists only from API 16 (Jelly Bean), so
	 * older versions use the deprecated setBackgroundDrawable.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void setViewBackground(View v, Drawable d)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			setBackgroundV16Plus(v, d);
		else
			setBackgroundV16Minus(v, d);

	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static void setBackgroundV16Plus(View v, Drawable d)
	{
		v.setBackground(d);

	}

	@SuppressWarnings("deprecation")
	private static void setBackgroundV16Minus(View v, Drawable d)
	{
		v.setBackgroundDrawable(d);

	}

	
	/**
	 * Wraps the bitmap in a BitmapDrawable. Only the API 16+ path passes Resources, which sets the
	 * drawable's density from the display.
	 */
	public static void setViewBackground(Resources res, View v, Bitmap bmp)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			setBackgroundV16Plus(res, v, bmp);
		else
			setBackgroundV16Minus(v, bmp);

	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static void setBackgroundV16Plus(Resources res, View v, Bitmap bmp)
	{
		

		v.setBackground(new BitmapDrawable(res, bmp));

	}

	@SuppressWarnings("deprecation")
	private static void setBackgroundV16Minus(View v, Bitmap bmp)
	{
		v.setBackgroundDrawable(new BitmapDrawable(bmp));

	}

	/**
	 * calculates Cyclic Redundancy Check with the polynomial 0x8005
	 * 
	 * @param data
	 *            the data this method treats as object bytes.
	 * @return the generated check value
	 */
	public static int calculate_crc32(byte data[])
	{
		byte ByteString;
		int CRCValue, gX, CB, WorkByte;

		// The register starts at zero, so an empty array returns 0.
		CRCValue = 0x0000; // generate Initial Value
		gX = 0x8005;

		for (int i = 0; i < data.length; i++)
		{
			ByteString = data[i];

			CB = 0x80;

			// Walks each byte's bits from most significant (0x80) to least significant (0x01).
			// Each step shifts left, XORs in gX when bit 15 was set, and then XORs gX again when
			// the current data bit is set. No mask is applied, so bits shifted past bit 15 stay in
			// the int. Example: {0x01} leaves the register 0 for seven bits, and the last bit
			// gives 0x8005.
			while (CB != 0)
			{
				if ((CRCValue & 0x8000) != 0)
				{
					CRCValue <<= 1;
					CRCValue ^= gX;
				}
				else
					CRCValue <<= 1;

				WorkByte = ByteString; // generate Message data
				// Masking with CB isolates one bit, so sign-extended negative bytes still test
				// correctly.
				WorkByte &= CB;
				if (WorkByte != 0)
					CRCValue ^= gX;
				CB >>= 1;
			}

		}

		return CRCValue;
	}
	
	
	public static void sendIntentOpenAppOnGooglePlay(Context context, String appPackage)
    {
        try {
            // Tries the market: scheme first. If no app handles it, ActivityNotFoundException
            // falls back to the https store page; an exception from that second call propagates.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(("market://details?id=" + appPackage)));
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException anfe) 
        {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage));
            context.startActivity(intent);
        }
    } // sendIntentOpenAppOnGooglePlay ()
	
	
	private final static char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	public static String byteToHex(byte b)
	{
		char[] hexChars = new char[2];
		// Masking with 0xFF maps negative bytes to 0..255, so (byte)-1 gives "FF", high nibble
		// first.
		int v = b & 0xFF;
	        hexChars[0] = hexArray[v >>> 4];
		hexChars[1] = hexArray[v & 0x0F];
			
	   
	    return new String(hexChars);
	}

	public static String bytesToHex(byte[] bytes)
    {
	    // Two uppercase hex digits per byte. Example: {0x0A, 0xFF} gives "0AFF", which the loop
	    // below turns into "0A FF". An empty array gives "".
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ )
	    {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    
	    StringBuilder sb = new StringBuilder();
	    
	    int length = hexChars.length;
	    int index = 1;
	    
	    // separate each byte with a space
	    for (char c : hexChars)
        {
	        sb.append(c);
	        
	        // A space follows every second digit; the index < length-1 check keeps a space from
	        // being added after the last byte.
	        if(index % 2 == 0 && index < length-1)
	        {
	        	sb.append(" ");
	        }
	        
	        index++;
        }
	    
	    return new String(sb);
    }
	
	public static boolean isNeedToDownloadFile(String localVersionMD5, String serverVersionMD5, EN_fileTypes _type)
	{
		return true;
	} // isNeedToDownloadFile ()
}
