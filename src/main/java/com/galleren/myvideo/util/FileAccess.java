package com.galleren.myvideo.util;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes a download into its file from a given position on, so a download resumed with a Range
 * request continues where the file ends.
 */
public class FileAccess {

	private final RandomAccessFile mFile;

	public FileAccess(String path, long position) throws IOException {
		mFile = new RandomAccessFile(path, "rw");
		mFile.seek(position);
	}

	/** Writes len bytes and returns how many were written. */
	public synchronized int write(byte[] b, int start, int len) throws IOException {
		mFile.write(b, start, len);
		return len;
	}

	public void stop() throws IOException {
		mFile.close();
	}
}
