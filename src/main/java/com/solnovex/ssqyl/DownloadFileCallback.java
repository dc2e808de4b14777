/*
 * Receives how a download ended: an error with its message, or a result.
 */
package com.solnovex.ssqyl;

public interface DownloadFileCallback  {
    void downloadError(Exception error, String message);
    void downloadSuccess(Object result);

}
