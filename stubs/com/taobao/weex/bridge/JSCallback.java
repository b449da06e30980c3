package com.taobao.weex.bridge;

/**
 * Stand-in for the Weex SDK's callback into JavaScript: the host hands one to each call and gets
 * the reply through invoke. JS drops a callback once invoke has delivered to it; invokeAndKeepAlive
 * delivers and keeps it for later replies.
 */
public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
