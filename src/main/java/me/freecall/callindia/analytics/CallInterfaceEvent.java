/*
 * Builds the call_interface Firebase event through chained setters, each returning the same
 * instance, so a caller can set URL, method, success and error fields and then call send.
 */
package me.freecall.callindia.analytics;

public class CallInterfaceEvent extends AnalyticsBase {
    public CallInterfaceEvent(){
        init("call_interface");
        // Seeds err_msg with an empty string so the key is always present; a later non-null
        // withErrMsg replaces it.
        withErrMsg("");
    }

    public CallInterfaceEvent withUrl(String url){
        if(url != null) {
            params.putString("url", url);
        }
        return this;
    }
    public CallInterfaceEvent withMethod(int method){
        params.putInt("method", method);
        return this;
    }
    public CallInterfaceEvent withSuccess(boolean succ){
        params.putBoolean("succ", succ);
        return this;
    }

    public CallInterfaceEvent withErrCode(int errCode){
        params.putInt("err_code", errCode);
        return this;
    }
    public CallInterfaceEvent withErrMsg(String errMsg){
        if(errMsg != null) {
            params.putString("err_msg", errMsg);
        }
        return this;
    }
}
