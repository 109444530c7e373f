/*
 * Builds the inmobi_load_ad Firebase event, recording load success and error code on top of the
 * common fields from AnalyticsBase.
 */
package me.freecall.callindia.analytics;

public class InMobiLoadEvent extends AnalyticsBase{
    public InMobiLoadEvent(){
        init("inmobi_load_ad");
    }

    public InMobiLoadEvent withSuccess(boolean succ){
        params.putBoolean("succ", succ);
        return this;
    }

    public InMobiLoadEvent withErrCode(int errCode){
        params.putInt("err_code", errCode);
        return this;
    }
}
