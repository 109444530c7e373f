package me.freecall.callindia.analytics;

import me.freecall.callindia.ads.AdManager;

public class ShowAdEvent extends Event{
    public ShowAdEvent(){
        init("show_ad");
    }

    public ShowAdEvent addAdParams(AdRecord last, AdRecord record){
        AdManager adMgr = AdManager.peekInstance();
        int type = record.getAdType();
        put("origin", record.getOrigin());
        put("ad_type", type);
        put("show_time", (int)(record.getEndTime() - record.getStartTime())/1000);
        put("click", record.isClicked());
        put("high_inter", adMgr.isAvailable(2) || type == 2);
        put("low_inter", adMgr.isAvailable(1) || type == 1);
        put("high_video", adMgr.isAvailable(16384) || type == 16384);
        put("low_video", adMgr.isAvailable(4096) || type == 4096);
        put("native", adMgr.isAvailable(8) || type == 8);
        put("inmobi_inter", adMgr.isAvailable(65536) || type == 65536);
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
