/*
 * Downloads one HTTP file into a folder using several threads, each fetching its own byte range
 * into a shared, preallocated file. The constructor makes one plain request to check for status
 * 200 and read the length, and names the file after the last segment of the URL path. download
 * then splits the length into ranges, starts one thread per range and blocks until all of them
 * end. Threads add their bytes to one running total through a synchronized method that also
 * reports it to the listener. A failure is kept in one slot and rethrown after the joins, once the
 * partial file has been deleted.
 */
package com.zallario.plugins.appinstall;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {
	private final URL url;
	private final File saveFile;
	/**
	 * Comes from Content-Length; a missing length arrives as -1 and is rejected in the
	 * constructor.
	 */
	private final int fileSize;
	private final int threadNum;
	private int downloadSize = 0;

	// 连接网址，取得文件大小和文件名
	public Downloader(Context context, String downloadUrl, File fileSaveDir,
			int threadNum) throws IOException {
		this.url = new URL(downloadUrl);
		this.threadNum = threadNum;
		HttpURLConnection conn = open();
		int code = conn.getResponseCode();
		fileSize = conn.getContentLength();
		conn.disconnect();
		if (code != HttpURLConnection.HTTP_OK || fileSize < 0) {
			throw new IOException("server response " + code + ", size " + fileSize);
		}
		fileSaveDir.mkdirs();
		String path = url.getPath();
		// The text after the last '/' becomes the file name, so /files/book.apk is saved as
		// book.apk.
		saveFile = new File(fileSaveDir, path.substring(path.lastIndexOf('/') + 1));
	}

	public int getFileSize() {
		return fileSize;
	}

	// 分段多线程下载，文件完整后返回
	public void download(final DownloadProgressListener listener) throws Exception {
		// Setting the full length up front lets each thread seek straight to its own offset, and
		// it cuts a longer file left by an earlier run down to size.
		RandomAccessFile file = new RandomAccessFile(saveFile, "rw");
		file.setLength(fileSize);
		file.close();
		// Ceiling division: 307200 bytes over 5 threads gives blocks of 61440, the last ending at
		// byte 307199, and 10 bytes over 3 threads gives 0-3, 4-7 and 8-9. threadNum must be
		// positive.
		final int block = (fileSize + threadNum - 1) / threadNum;
		// A one-slot holder the threads can write into; it is read only after every thread has
		// been joined.
		final Exception[] failure = new Exception[1];
		Thread[] threads = new Thread[threadNum];
		for (int i = 0; i < threadNum; i++) {
			final int start = i * block;
			final int end = Math.min(fileSize, start + block) - 1;
			threads[i] = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// With fewer bytes than threads, say 2 bytes over 5, every thread after
						// the second gets a start past its end and fetches nothing.
						if (start <= end) {
							downloadPart(start, end, listener);
						}
					} catch (Exception e) {
						failure[0] = e;
					}
				}
			});
			threads[i].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		if (failure[0] != null) {
			saveFile.delete();
			throw failure[0];
		}
	}

	private void downloadPart(int start, int end, DownloadProgressListener listener) throws IOException {
		HttpURLConnection conn = open();
		conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
		int code = conn.getResponseCode();
		// A server that ignores Range answers 200 with the whole file, which would be written at
		// this part's offset, so any status but 206 fails the part.
		if (code != HttpURLConnection.HTTP_PARTIAL) {
			conn.disconnect();
			throw new IOException("server response " + code + " to a range request");
		}
		InputStream in = conn.getInputStream();
		RandomAccessFile file = new RandomAccessFile(saveFile, "rw");
		file.seek(start);
		byte[] buffer = new byte[8192];
		int length;
		while ((length = in.read(buffer)) > 0) {
			file.write(buffer, 0, length);
			received(length, listener);
		}
		file.close();
		in.close();
		conn.disconnect();
	}

	/**
	 * Runs on the download threads. The lock makes the total count each chunk once and hands the
	 * totals to the listener one at a time.
	 */
	private synchronized void received(int length, DownloadProgressListener listener) {
		downloadSize += length;
		listener.onDownloadSize(downloadSize);
	}

	private HttpURLConnection open() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Each part opens its own connection with these 5 s connect and read timeouts.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		return conn;
	}
}
