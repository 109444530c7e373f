/*
 * Reads the install referrer string that arrives with the broadcast and splits it into an install
 * source and an invite uid. It accepts either a query-string form or a "<source>_<uid>" form. A
 * non-empty source is committed to CallSettings. A uid that passes isValidCode is stored in
 * CallTipStore, and then the statically registered ReferrerCallback is notified. The callback is
 * class-wide state that setCallback and notifyCallback guard with the same class lock.
 */
package me.freecall.callindia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.freecall.callindia.core.CallSettings;
import me.freecall.callindia.core.CallTipStore;
import me.freecall.callindia.util.ConfigLoader;

public class GooglePlayInstallReceiver extends BroadcastReceiver {

    /**
     * Shared by every receiver instance. While it is null, a stored uid triggers no notification.
     */
    protected static ReferrerCallback callback;

    public interface ReferrerCallback {
        void onReferrerReady();
    }

    public synchronized static void setCallback(ReferrerCallback cb) {
        callback = cb;
    }

    public synchronized static void notifyCallback(){
        if(callback!=null)callback.onReferrerReady();
    }

    public GooglePlayInstallReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String ref = intent.getStringExtra("referrer");
        ConfigLoader.log("gpreceive ref:" + ref+" cb:"+(callback!=null));
        String uid = null;
        String isrc = null;
        // The referrer is either a query string (utm_source=..&uid=..) or "<source>_<uid>"
        if(ref!=null && ref.length()>0){
            if(ref.indexOf("&")>=0 || ref.indexOf("=")>=0) {
                String pairs[] = ref.split("&");
                // Each pair is split at its first '='. If a name repeats, the later value wins.
                // For example, "utm_source=ads&uid=123456" gives isrc "ads" and uid "123456". A
                // pair with no '=' or an empty name (delimiter <= 0) is skipped.
                if(pairs!=null)for(int i=0; i<pairs.length; i++){
                    if(pairs[i].length()==0)continue;
                    int delimiter = pairs[i].indexOf("=");
                    if(delimiter>0 && delimiter <= pairs[i].length()){
                        String name = pairs[i].substring(0,delimiter);
                        if(name.equals("utm_source")){
                            isrc = pairs[i].substring(delimiter+1);
                        }else if(name.equals("uid")){
                            uid = pairs[i].substring(delimiter+1);
                        }
                    }
                }
            }else{
                // "ads_1234567" gives isrc "ads" and uid "1234567". A string with no underscore,
                // or one that begins with one, is taken whole as the uid, and isrc stays null.
                int delimiter = ref.indexOf("_");
                if(delimiter>0){
                    isrc = ref.substring(0,delimiter);
                    uid = ref.substring(delimiter+1);
                }else{
                    uid = ref;
                }
            }
        }
        // Skips an empty source and the literal placeholder value, so neither overwrites a source
        // saved earlier.
        if(isrc!=null && isrc.length()>0 && !isrc.equals("(not%20set)")){
            CallSettings.current().setIsrc(isrc).commit();
        }
        // Only ASCII digit strings of length 6 to 11 survive this check. "12345" is dropped for
        // being too short, and "123456" is kept. After a rejection the block below does nothing.
        if(!isValidCode(uid))uid=null;
        if(uid!=null && uid.length()>0) {
            CallTipStore store = CallTipStore.getOrCreate(context);
            store.setInviteUid(uid);
            // The uid is saved before the callback runs, so a listener can already read the invite
            // uid from the store.
            notifyCallback();
        }
    }

    /**
     * Rejects null, empty, and any length outside 6..11. It then scans every char and fails on the
     * first one outside '0'..'9'.
     */
    public boolean isValidCode(String code){
        if(code==null || code.length()==0)return false;
        if(code.length()<=5 || code.length()>=12)return false;
        char chs[] = code.toCharArray();
        for(int i=0; i<chs.length;i++){
            if(chs[i]<'0' || chs[i]>'9')return false;
        }
        return true;
    }

}
