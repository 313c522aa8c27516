/*
 * Holds device and login state and builds a short code derived from the device. getAndroidId reads
 * the platform ANDROID_ID, hashes a fixed prefix joined with the given time and that id, and keeps
 * only the ends of the uppercased hash. The three fields are set and read only through their
 * accessors, and getAndroidId neither reads nor writes them.
 */
package adapter;

import android.content.Context;
import android.provider.Settings;

public class ConSystem {
    private String mAndroidId;
    private boolean mLoginStatus;
    private String mLoginCzyid;


    /**
     * The time argument is part of the hashed input, so different time values give different codes
     * for the same device.
     */
    public String getAndroidId(Context context, String time) {
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        MD5Util md5 =  new MD5Util();
        String Con_android_id=md5.MD5Str("samplevendor"+time+android_id).toUpperCase();
        // Keeps the first five and the last five characters, joined by a dash. For example,
        // "ABCDE…VWXYZ" becomes "ABCDE-VWXYZ". A hash string shorter than five characters would
        // make substring throw.
        Con_android_id=Con_android_id.substring(0,5)+"-"+Con_android_id.substring(Con_android_id.length()-5);
        return Con_android_id;
    }

    /**
     * This returns the stored field only. It is separate from the code that getAndroidId computes.
     */
    public String getmAndroidId() {
        return mAndroidId;
    }

    public void setmAndroidId(String mAndroidId) {
        this.mAndroidId = mAndroidId;
    }

    public boolean getmLoginStatus() {
        return mLoginStatus;
    }

    public void setmLoginStatus(boolean mLoginStatus) {
        this.mLoginStatus = mLoginStatus;
    }

    public String getmLoginCzyid() {
        return mLoginCzyid;
    }

    public void setmLoginCzyid(String mLoginCzyid) {
        this.mLoginCzyid = mLoginCzyid;
    }
}
