package com.VelleNex.EastShushanSpecial;

/**
 *异步回调接口
 * 
 */
public interface DownloadFileCallback {

	/**
	 * 下载成功
	 */
	public void downloadSuccess(Object data);

	/**
	 * 下载失败
	 */
	public void downloadError(Exception e, String strError);
}
