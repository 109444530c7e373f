/*
 * Builds the page_open event for the account server, with status and action defaulting to 0 until
 * a matching setter overwrites them in the map.
 */
package me.freecall.callindia.analytics;

public class PageOpenEvent extends Event{
    public PageOpenEvent() {
        init("page_open");
        withStatus(0);
        withAction(0);
    }

    public PageOpenEvent withPage(String page){
        put("page", page);
        return this;
    }

    public PageOpenEvent withStatus(int status){
        put("status", status);
        return this;
    }

    public PageOpenEvent withAction(int action){
        put("action", action);
        return this;
    }

}
