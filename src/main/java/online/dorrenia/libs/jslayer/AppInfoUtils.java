package online.dorrenia.libs.jslayer;

import android.content.Context;
import android.telephony.TelephonyManager;

public class AppInfoUtils {
    private static String channel = "";

    public static void setChannel(String ch){
        channel = ch;
    }

    /**
     * The device id where Android hands it out, else "" (no permission, no phone, or Android 10 and
     * later, which refuse it to apps).
     */
    public static String getImei(Context ctx){
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm == null ? null : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }
}
