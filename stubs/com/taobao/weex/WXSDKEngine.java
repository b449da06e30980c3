package com.taobao.weex;

/**
 * Stand-in for the Weex SDK's engine (not served by any registry): only the module base class that
 * this plug-in's modules extend. The host sets mWXSDKInstance before it calls a module's methods.
 */
public class WXSDKEngine {

    public abstract static class DestroyableModule {
        public WXSDKInstance mWXSDKInstance;

        public abstract void destroy();
    }
}
