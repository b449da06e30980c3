/*
 * Holds one listener in a static field shared by every instance: constructing an instance replaces
 * it, and cancel on any instance sets it to null.
 */
package com.evlevex.agent.jpush;

public class OpenNotificationListener {

    public static OnOpenNotificationListener refreshListener; //自定义一个变量


    public OpenNotificationListener( OnOpenNotificationListener listener){ //构造函数，传递listener
        // Each new construction overwrites this, so only the latest listener is kept.
        OpenNotificationListener.refreshListener = listener;
    }

    public static  OnOpenNotificationListener getRefreshListener(){
        return refreshListener;
    }




    public void cancel() {
        refreshListener = null;

    }
}
