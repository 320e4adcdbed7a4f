/*
 * Builds a query-string URL for a usage-statistics endpoint: the constructor appends the encoded
 * app key and product id, and prepareInfo extends the same url field with package name, a device
 * identifier, model, OS release, whole-hour zone offset and a Unix timestamp in seconds. Because
 * prepareInfo reads and rewrites the shared url field, it must follow construction, and each
 * further call appends its parameters again. confirmDevice returns true without touching the URL.
 */
package com.solnedex.imagerecognition;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.TimeZone;

class GeneralUtilities
{
    String url = "https://stats.vendor.example/stats/api/v1/execution?";
    Context context;
    
    final String username = "YOUR_USERNAME";
    final String password = "YOUR_PASSWORD";

    public GeneralUtilities(Context ctx, String appKey, String productId)
            throws UnsupportedEncodingException
    {
        this.url += ("txt_app_key=" + URLEncoder.encode(appKey, "UTF-8"));
        this.url += ("&id_product=" + productId);
        this.context = ctx;
    }
    
    public boolean confirmDevice()
            throws UnsupportedEncodingException
    {
    	return true;
    } 
    
    /**
     * Reads the stream line by line, ending each line with a newline, and closes the stream even
     * if reading fails; on an IOException the text read so far is returned.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    private void prepareInfo()
            throws UnsupportedEncodingException
    {
        String info = this.url;
        String packageName = this.context.getApplicationContext().getPackageName();
        info += ("&txt_app_name=" + packageName);
        TelephonyManager telephonyManager = (TelephonyManager)this.context.getSystemService("phone");
        String deviceId = telephonyManager.getDeviceId();
        String serial = Build.SERIAL;
        // A non-null build serial overrides the telephony device id, so the Android ID fallback is
        // used only when both are null.
        if (serial != null) {
            deviceId = "SER" + serial;
        }
        if (deviceId == null) {
            deviceId = "ANDID" + Settings.Secure.getString(this.context.getContentResolver(), "android_id");
        }
        info += ("&txt_device_id=" + deviceId);
        
        String model = Build.MODEL;
        // For example, a model of "Pixel 7" is sent as "Pixel7".
        model = model.replace(" ", "");
        info += ("&txt_device_info=model:" + model);
        String os = "Android" + Build.VERSION.RELEASE;
        info += ("/so:" + os);

        Calendar london = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone(); 
        //HOUR DIFF
        int gmtMilliSecondLondon = london.getTimeZone().getRawOffset();
        int gmtMilliSecondOther = tz.getRawOffset();
        // GMT has a zero raw offset, so the difference equals the local raw offset; raw offsets
        // leave out daylight saving.
        int diffMSec = gmtMilliSecondOther - gmtMilliSecondLondon;
        // Integer division truncates, so a +5:30 zone gives 19800000 / 3600000 = 5.
        int diffHours = diffMSec / (60 * 60 * 1000);
        // Negative hours already carry a minus sign, so only positive values need an explicit
        // plus; zero yields GMT0.
        if (diffHours > 0) 
            info += ("/zone:GMT+"+String.valueOf(diffHours));
        else
            info += ("/zone:GMT"+String.valueOf(diffHours));
        long localTime = cal.getTimeInMillis();
        // Milliseconds since the epoch divided by 1000 give whole Unix seconds.
        long timestamp = localTime / 1000;
        info += ("/tstamp:"+String.valueOf(timestamp));
        this.url = (info);
    }
}
