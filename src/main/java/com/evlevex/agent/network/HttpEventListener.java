/*
 * Callbacks for completion, errors, camera status and a changed latest file URL.
 */
package com.evlevex.agent.network;

public interface HttpEventListener {
    void onCompleted();
    void onError(String error);
    void onCheckStatus(boolean cameraStatus);
    void onObjectChanged(String latestFileUrl);
}
