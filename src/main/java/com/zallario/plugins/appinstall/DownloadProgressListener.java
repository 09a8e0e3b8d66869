/*
 * Declares a single callback that receives a download size as an int.
 */
package com.zallario.plugins.appinstall;

public interface DownloadProgressListener {   
    public void onDownloadSize(int size);   
}
