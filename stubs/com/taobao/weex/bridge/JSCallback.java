package com.taobao.weex.bridge;

/**
 * Stand-in for the Weex SDK's callback into JavaScript: the host hands one to each call and gets
 * the reply through invoke.
 */
public interface JSCallback {
    void invoke(Object data);
}
