/*
 * Downloads one URL to a file with retries, MD5 verification and a stop flag. downloadFile repeats
 * transfer, which streams the response into the target file and updates the volatile size counters
 * that the getters let other threads read as progress. After a complete transfer, md5Of hashes the
 * file and the callback's downloadSuccess or downloadError gets the outcome. Stop only sets a
 * flag, which is checked between reads and between tries, so another thread can call it.
 * deleteDirectory is a separate static helper.
 */
package com.VelleNex.EastShushanSpecial;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Fetches one file over HTTP(S) into savePath + saveName for DownloadFileService, checks its MD5
 * and answers through DownloadFileCallback. The transfer is tried up to nTries times.
 */
public class DownloadFileUtils {
	private String strUrl;
	private String strFilePath;
	private String strFileName;
	private String strVersion;
	private String strMd5;
	private int nTries;
	private DownloadFileCallback callback;
	/**
	 * -1 when the response has no Content-Length, since that is what getContentLengthLong returns;
	 * it is volatile so a progress reader on another thread sees each update.
	 */
	private volatile long lFileSize = 0;
	private volatile long lTotalReadSize = 0;
	private volatile boolean bStop = false;

	public DownloadFileUtils(String url, String savePath, String saveName, String version,
			String md5, int tries, DownloadFileCallback pCallback) {
		strUrl = url;
		strFilePath = savePath;
		strFileName = saveName;
		strVersion = version;
		strMd5 = md5;
		nTries = tries;
		callback = pCallback;
	}

	/**
	 * Runs on the caller's thread until the file is complete, every try has failed or Stop is
	 * called; a stopped download answers nothing.
	 */
	public void downloadFile() {
		Exception error = null;
		// With nTries 3, two failures and then a success give one downloadSuccess; three failures
		// give one downloadError carrying only the last exception.
		for (int i = 0; i < nTries && !bStop; i++) {
			try {
				transfer();
				// A stopped transfer leaves a partial file, and returning here keeps it from being
				// hashed or reported.
				if (bStop)
					return;
				File file = new File(getFileFullName());
				String md5 = md5Of(file);
				// md5Of gives lowercase hex, and the case-insensitive compare lets the expected
				// value come in either case.
				if (!md5.equalsIgnoreCase(strMd5))
					throw new IOException("MD5 " + md5 + " is not " + strMd5);
				callback.downloadSuccess(file);
				return;
			} catch (Exception e) {
				error = e;
			}
		}
		if (!bStop)
			callback.downloadError(error, "download of version " + strVersion + " failed: " + error.getMessage());
	}

	private void transfer() throws IOException {
		lTotalReadSize = 0;
		HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
		// A read that stalls for 15 seconds throws SocketTimeoutException, which counts as one
		// failed try.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		try {
			int code = conn.getResponseCode();
			// A status other than 200, such as 404, fails the try before the folder is made or the
			// target file is opened, so an existing file stays as it was.
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " for " + strUrl);
			lFileSize = conn.getContentLengthLong();
			new File(strFilePath).mkdirs();
			InputStream in = conn.getInputStream();
			// Opening the stream truncates the file, so each try starts from an empty file.
			OutputStream out = new FileOutputStream(getFileFullName());
			try {
				byte[] buffer = new byte[8192];
				int read;
				while (!bStop && (read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					lTotalReadSize += read;
				}
			} finally {
				in.close();
				out.close();
			}
			// For example, 300000 bytes declared and a connection that ends after 150000 fails
			// with "got 150000 of 300000 bytes"; the check is skipped when the length is unknown
			// (-1) or the transfer was stopped.
			if (!bStop && lFileSize >= 0 && lTotalReadSize != lFileSize)
				throw new IOException("got " + lTotalReadSize + " of " + lFileSize + " bytes");
		} finally {
			conn.disconnect();
		}
	}

	private static String md5Of(File file) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1)
				digest.update(buffer, 0, read);
		} finally {
			in.close();
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest())
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	/**
	 * The transfer ends at its next read; the file is left as it is.
	 */
	public void Stop() {
		// A read that is blocked keeps waiting until data arrives or the 15-second timeout passes;
		// only then is the flag checked.
		bStop = true;
	}

	public long getFileSize() {
		return lFileSize;
	}

	public long getTotalReadSize() {
		return lTotalReadSize;
	}

	public String getFilePath() {
		return strFilePath;
	}

	public String getFileFullName() {
		return new File(strFilePath, strFileName).getPath();
	}

	/**
	 * Deletes everything under path; with alsoTheFolder the folder itself too.
	 */
	public static void deleteDirectory(String path, boolean alsoTheFolder) {
		File dir = new File(path);
		// listFiles returns null when path is missing or not a readable directory; then only the
		// deletion of the folder itself can apply.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory())
					deleteDirectory(f.getPath(), true);
				else
					f.delete();
			}
		}
		if (alsoTheFolder)
			dir.delete();
	}
}
