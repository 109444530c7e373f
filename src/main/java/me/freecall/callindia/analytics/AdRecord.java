/*
 * Holds one ad display's type, origin, start and end times and click flag; ShowAdEvent reads the
 * current and previous records to derive show length and the gap since the last ad.
 */
package me.freecall.callindia.analytics;

public class AdRecord {
    protected int adType = 0;
    protected long startTime = 0;
    protected long endTime = 0;
    protected int origin = 0;
    protected boolean clicked = false;

    public AdRecord(){}

    public void setOrigin(int n){origin = n;}
    public void setAdType(int n){adType = n;}
    public void setStartTime(long s){startTime = s;}
    public void setEndTime(long s){endTime = s;}
    public void setClicked(boolean val){clicked = val;}

    public int getAdType(){return adType;}
    public int getOrigin(){return origin;}
    public long getStartTime(){return startTime;}
    public long getEndTime(){return endTime;}
    public boolean isClicked(){return clicked;}
}
