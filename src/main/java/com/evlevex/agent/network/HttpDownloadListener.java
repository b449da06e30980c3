/*
 * Download progress callbacks that report a total size and received counts.
 */
package com.evlevex.agent.network;

public interface HttpDownloadListener {
    void onTotalSize(long size);
    void onDataReceived(int count);
}
