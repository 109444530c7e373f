/*
 * Builds the call_out event sent through the account server by Event.send; each setter adds one
 * field and returns this so calls chain, and fields left unset are absent because no defaults are
 * set.
 */
package me.freecall.callindia.analytics;

public class CallOutEvent extends Event{
    public CallOutEvent(){
        init("call_out");
    }

    public CallOutEvent withOtherSize(String otherSize){
        put("other_size", otherSize);
        return this;
    }

    public CallOutEvent withMyNumber(String myNumber){
        put("my_number", myNumber);
        return this;
    }

    public CallOutEvent withEndState(int state){
        put("end_state", state);
        return this;
    }

    public CallOutEvent withEndCode(int code){
        put("end_code", code);
        return this;
    }

    public CallOutEvent withTime(int time){
        put("time", time);
        return this;
    }

}
