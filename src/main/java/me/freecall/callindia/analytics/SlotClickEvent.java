/*
 * Builds the slot_click event with the random credit amount and whether credit was added and an ad
 * was loaded; the two flags reach the map as 1 or 0.
 */
package me.freecall.callindia.analytics;

public class SlotClickEvent extends Event{
    public SlotClickEvent(){
        init("slot_click");
    }

    public SlotClickEvent withRandCredit(int randCredit){
        put("rand_credit", randCredit);
        return this;
    }

    public SlotClickEvent withAddCredit(boolean addCredit){
        put("add_credit", addCredit);
        return this;
    }

    public SlotClickEvent withAdLoaded(boolean adLoaded){
        put("ad_loaded", adLoaded);
        return this;
    }
}
