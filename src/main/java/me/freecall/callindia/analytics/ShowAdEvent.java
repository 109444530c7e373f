/*
 * Builds the show_ad event from the finished ad record and the one before it, adding a flag per ad
 * kind that is 1 when AdManager has that kind available or it is the kind shown.
 */
package me.freecall.callindia.analytics;

import me.freecall.callindia.ads.AdManager;
import me.freecall.callindia.ads.AdMobProvider;

public class ShowAdEvent extends Event{
    public ShowAdEvent(){
        init("show_ad");
    }

    public ShowAdEvent addAdParams(AdRecord last, AdRecord record){
        AdManager adMgr = AdManager.peekInstance();
        int type = record.getAdType();
        put("origin", record.getOrigin());
        put("ad_type", type);
        // The cast applies to the difference before the division, so a start of 10000 and an end
        // of 25500 give 15500 / 1000 = 15.
        put("show_time", (int)(record.getEndTime() - record.getStartTime())/1000);
        put("click", record.isClicked());
        put("high_inter", adMgr.isAvailable(AdMobProvider.INTERSTITIAL_HIGH_ECPM) || type == AdMobProvider.INTERSTITIAL_HIGH_ECPM);
        put("low_inter", adMgr.isAvailable(AdMobProvider.INTERSTITIAL) || type == AdMobProvider.INTERSTITIAL);
        put("high_video", adMgr.isAvailable(AdMobProvider.REWARDED_HIGH_ECPM) || type == AdMobProvider.REWARDED_HIGH_ECPM);
        put("low_video", adMgr.isAvailable(AdMobProvider.REWARDED) || type == AdMobProvider.REWARDED);
        put("native", adMgr.isAvailable(AdMobProvider.NATIVE) || type == AdMobProvider.NATIVE);
        put("inmobi_inter", adMgr.isAvailable(65536) || type == 65536);
        // With no previous record, or one whose end time is 0, the interval is sent as 0; a start
        // earlier than the last end is clamped to 0 as well.
        if(last == null){
            put("last_type", 0);
            put("interval_last", 0);
        }else {
            put("last_type", last.getAdType());
            long lastEndTime = last.getEndTime();
            if(lastEndTime == 0) {
                put("interval_last", 0);
            }
            else {
                int interval = (int) (record.getStartTime() - lastEndTime) / 1000;
                put("interval_last", interval < 0 ? 0 : interval);
            }
        }

        return this;
    }
}
