/*
 * Drives GPIO lines by broadcasting a SET_GPIO intent whose value is the line name, a dot and the
 * status, through the stored context. getInstance builds a new instance on every non-null call
 * rather than reusing one, and returns null for a null context. Two private helpers read the first
 * line of a fixed debug file and write a string to that file; neither is called from the setters.
 */
package com.talvatra.lab_mate;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public final class GPIOManager {
    /**
     * Each call allocates a fresh object; only a null context returns null.
     */
    public static synchronized GPIOManager getInstance(Context context) {
        if (context == null) {
            return null;
        } else {
            return new GPIOManager(context);
        }
    }

    /**
     * Both file helpers open this fixed path; readFile does not use its path argument.
     */
    private final String file = "/sys/sky_debug/gpio_debug";
    private Context mContext;

    private GPIOManager() {
    }

    private GPIOManager(Context context) {
        mContext = context;
    }

    /**
     * Returns the file's first line, or null if the file is missing, empty or unreadable. Errors
     * are printed, not thrown.
     */
    private String readFile(String path) {
        FileReader reader = null;
        BufferedReader in = null;
        File file = new File(this.file);
        String content = null;

        try {
            reader = new FileReader(file);
            in = new BufferedReader(reader);
            content = in.readLine();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing the BufferedReader also closes the FileReader it wraps, so the second
                // close has no further effect.
                if (in != null) {
                    in.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return content;
    }

    private void write2File(String content) {
        File file = new File(this.file);
        OutputStream out = null;
        OutputStreamWriter writer = null;
        PrintWriter pw = null;

        try {
            // Opening a FileOutputStream truncates the file, and this happens before the content
            // check, so null or empty content leaves the file empty.
            out = new FileOutputStream(file);
            writer = new OutputStreamWriter(out);
            pw = new PrintWriter(writer);
            if (content == null || content.equals("")) {
                // The finally block still runs on this return and closes the streams.
                return;
            }
            pw.print(content);
            pw.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            // Closes from the outermost writer inward; closing pw already flushes and closes the
            // wrapped streams.
            try {
                if (pw != null) {
                    pw.close();
                }
                if (writer != null) {
                    writer.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Status 1 sends the value "GPIO_01.1". mContext is non-null because getInstance never builds
     * an instance without it.
     */
    public void setGpio1(int status) {
        Intent intent = new Intent("com.android.systemui.SET_GPIO");
        intent.putExtra("value", "GPIO_01" + "." + status);
        mContext.sendBroadcast(intent);
    }

    public void setGpio2(int status) {
        Intent intent = new Intent("com.android.systemui.SET_GPIO");
        intent.putExtra("value", "GPIO_02" + "." + status);
        mContext.sendBroadcast(intent);
    }

    /**
     * Status 0 sends "GPIO_WAKE.0"; any int is appended as is.
     */
    public void setGpioWakeup(int status) {
        Intent intent = new Intent("com.android.systemui.SET_GPIO");
        intent.putExtra("value", "GPIO_WAKE" + "." + status);
        mContext.sendBroadcast(intent);
    }

}
