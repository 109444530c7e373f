/*
 * Builds the purchase event sent through the account server; BillingManager sets action to the
 * billing step and result to the code it got, and msg defaults to empty.
 */
package me.freecall.callindia.analytics;

public class PurchaseEvent extends Event{
    public PurchaseEvent(){
        this.init("purchase");
        withMsg("");
    }

    public PurchaseEvent withAction(int action){
        this.put("action", action);
        return this;
    }

    public PurchaseEvent withResult(int result){
        this.put("result", result);
        return this;
    }

    public PurchaseEvent withMsg(String errMsg){
        this.put("msg", errMsg);
        return this;
    }
}
