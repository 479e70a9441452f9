/*
 * Holds push state. The push token is cached in memory and persisted in shared preferences. The
 * last confirm or reject decision, with its account ID, time and timeout, lives only in memory
 * until clear resets it.
 */
package ru.valvaria.a2fa.push;

import android.content.Context;
import android.content.SharedPreferences;

public class PushProcessingInformation {

    private long pushAccountID = -1;
    /**
     * null means no decision is pending; true is confirm, false is reject.
     */
    private Boolean isConfirmReject = null;
    private String pushToken = null;
    private long time = -1;
    private int timeout = -1;
    Context context;
    private static final String TOKEN_KEY ="firebaseToken";

    public PushProcessingInformation(Context context) {
        this.context=context;
    }

    public String getNewPushToken(){
        if(pushToken != null) {
            return pushToken;
        }
        SharedPreferences pref = context.getSharedPreferences("A2FADefaultPreferences", Context.MODE_PRIVATE);
        // When the key is absent this falls back to the current null, so each later call reads the
        // preferences again until a token is stored.
        return pushToken = pref.getString(TOKEN_KEY, pushToken);
    }

    public void putNewPushToken(String persistentPushToken){
        // Memory is set first so getNewPushToken returns the new token at once, while apply writes
        // it to disk in the background.
        this.pushToken = persistentPushToken;
        SharedPreferences pref = context.getSharedPreferences("A2FADefaultPreferences", Context.MODE_PRIVATE);
        pref.edit().putString(TOKEN_KEY, persistentPushToken).apply();
    }

    public void put(long pushAccountID, Boolean isConfirmReject, long time, int timeout){
        this.pushAccountID = pushAccountID;
        this.isConfirmReject = isConfirmReject;
        this.time = time;
        this.timeout = timeout;

    }
    public Boolean getConfirmReject(){
        return isConfirmReject;
    }
    public long getPushAccountID(){
        return pushAccountID;
    }
    public long getTime(){
        return time;
    }
    public int getTimeout(){
        return timeout;
    }
    public void clear(){
        // Returns to the -1/null "nothing pending" values; the push token is kept.
        time = -1;
        timeout = -1;
        pushAccountID=-1;
        isConfirmReject=null;
    }

}
