/*
 * Static helpers: an app-wide context holder that stays null until init runs, a system-feature
 * check, hex and float text formatting, a bitwise checksum, and US-locale number parsing that
 * works whatever the device locale.
 */
package com.talvatra.lab_mate;

import android.content.Context;
import android.content.pm.PackageManager;

import java.text.NumberFormat;
import java.util.Locale;

public class Utils {

    private static Context mContext;
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static void init( Context context)
    {
        mContext = context;
    }

    public static Context getContext()
    {
        return mContext;
    }

    /**
     * Uses the context passed in, not the stored one, and returns whether the package manager
     * reports the named feature.
     */
    public static boolean isChrombook( Context context)
    {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature("org.chromium.arc.device_managment");
    }

    public static String byteArrayToString( byte[] data)
    {
        return Utils.byteArrayToString( data, -1);
    }

    /**
     * Length -1 prints all bytes and a length below data.length prints that many; any other length
     * returns only the leading space. Each byte becomes two lowercase hex digits and a space, so
     * {0x0A, 0xFF} gives " 0a ff ".
     */
    public static String byteArrayToString( byte[] data, int length)
    {
        if( null == data)
            return "null";

        String buffer = " ";

        if( length == -1)
        {
            for( byte member :data)
            {
                buffer += String.format("%02x ", member );
            }
        }
        else if (length < data.length)
        {
            int index = 0;
            while ( index < length)
            {
                buffer += String.format("%02x ", data[index] );
                index++;
            }
        }
        return buffer;
    }

    public static String floatArrayToString( float[] data)
    {
        if( null == data)
            return "null";

        String buffer = "";
        for( float member :data)
        {
            // String.format uses the default locale here, so the decimal separator can be a comma.
            buffer += String.format("%.2f ", member );
        }
        return buffer;
    }

    /**
     * For each bit, most significant first, the register shifts left and is XORed with 0x8005 if
     * bit 15 was set before the shift, then again if the data bit is 1. It starts at 0 and is
     * never masked, so bits shifted above bit 15 stay in the returned int. Empty input returns 0.
     */
    public static int calculate_crc32( byte[] data )
    {
        int crc = 0;
        int poly = 0x8005;
        for( int dataIndex=0;dataIndex<data.length;dataIndex++ )
        {
            for(int c = 1<<7; c!= 0; c=c>>1 )
            {
                boolean crcHigherBAt15th = (crc&0x8000)!=0;
                crc <<=1;
                if( crcHigherBAt15th)
                {
                    crc ^= poly;
                }

                if( (data[dataIndex] & c) != 0 ) {
                    crc ^= poly;
                }

            }
        }
        return crc;
    }

    public static String byteToHex(byte b)
    {
        // The 0xFF mask makes the byte 0 to 255 before the shift, so -1 gives "FF" with both
        // indexes inside the table.
        char [] hexChars = {hexArray[(b & 0xFF) >>> 4],hexArray[b & 0x0F]};

        return new String(hexChars);
    }

    public static String bytesToHex(byte[] bytes)
    {
        int mainArraySize = bytes.length*2;
        char[] hexChars = new char[mainArraySize];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        //separate two words with space after every two word
        StringBuilder builder = new StringBuilder();
        // A space follows every second digit except the last pair, so {0x12, 0x34} gives "12 34".
        // An empty array gives an empty string.
        int noOfHexDigit = 1;
        int i = 0;
        {
            while( i< hexChars.length) {
                if ((noOfHexDigit % 2) == 0 && noOfHexDigit < hexChars.length-1) {
                    builder.append(hexChars[i]);
                    builder.append(" ");
                } else {
                    builder.append(hexChars[i]);
                }
                noOfHexDigit++;
                i++;
            }
        }

        return new String(builder);
    }

    // need to use this function because other than US locale  "." will not used by Android code for parse double
    public static Double ParseDoubleLocale(String doubleString)
    {
        // The US NumberFormat reads '.' as the decimal point and ',' as grouping, so "1,234.5"
        // gives 1234.5. Any parse failure is rethrown as NumberFormatException carrying the input
        // text.
        double result = 0.0;
        try {

            final NumberFormat nf = NumberFormat.getInstance(Locale.US);
            result = nf.parse(doubleString).doubleValue();
        }

        catch ( final Exception e) {
            throw new NumberFormatException("Invalid double: " + doubleString);
        }

        return result;
    }

    // need to use this function because other than US locale  "." will not used by Android code for parse float
    public static Float ParseFloatLocale(String floatString)
    {
        // Parsing stops at the first character it cannot use, so text trailing a valid number is
        // not rejected.
        float result = 0.0f;
        try {

            final NumberFormat nf = NumberFormat.getInstance(Locale.US);
            result = nf.parse(floatString).floatValue();
        }

        catch ( final Exception e) {
            throw new NumberFormatException("Invalid float: " + floatString);
        }

        return result;
    }

}
