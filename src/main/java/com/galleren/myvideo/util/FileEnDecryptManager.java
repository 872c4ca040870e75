package com.galleren.myvideo.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps downloaded files unreadable by other players: a finished download is encrypted in place
 * (its head XORed with a key, the length unchanged so a size check still matches the server), and
 * decrypted only for the time it is played. A marker file "<file>.enc" tells that a file is
 * encrypted, so a call never runs twice on the same file. clear() encrypts again whatever this
 * manager decrypted and nobody encrypted since.
 */
public class FileEnDecryptManager {

	public static final String MARKER_SUFFIX = ".enc";
	private static final int HEAD_LENGTH = 4096;
	private static final byte[] KEY = "galleren-myvideo-download".getBytes();

	private static FileEnDecryptManager sInstance;

	private final Set<String> mDecrypted = new LinkedHashSet<String>();

	private FileEnDecryptManager() {
	}

	public static synchronized FileEnDecryptManager getInstance() {
		if (sInstance == null) {
			sInstance = new FileEnDecryptManager();
		}
		return sInstance;
	}

	/** Encrypts the file unless it is missing or already encrypted. */
	public synchronized boolean InitEncrypt(String path) {
		File file = new File(path);
		File marker = new File(path + MARKER_SUFFIX);
		mDecrypted.remove(path);
		if (!file.isFile() || marker.exists()) {
			return false;
		}
		try {
			xorHead(file);
			return marker.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Decrypts the file if it is encrypted, so a player can read it. */
	public synchronized boolean Initdecrypt(String path) {
		File file = new File(path);
		File marker = new File(path + MARKER_SUFFIX);
		if (!file.isFile() || !marker.exists()) {
			return false;
		}
		try {
			xorHead(file);
			marker.delete();
			mDecrypted.add(path);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Encrypts again every file decrypted here and not encrypted since. */
	public synchronized void clear() {
		for (String path : new LinkedHashSet<String>(mDecrypted)) {
			InitEncrypt(path);
		}
		mDecrypted.clear();
	}

	public static boolean isEncrypted(String path) {
		return new File(path + MARKER_SUFFIX).exists();
	}

	private static void xorHead(File file) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		try {
			int n = (int) Math.min(HEAD_LENGTH, raf.length());
			byte[] head = new byte[n];
			raf.readFully(head);
			for (int i = 0; i < n; i++) {
				head[i] ^= KEY[i % KEY.length];
			}
			raf.seek(0);
			raf.write(head);
		} finally {
			raf.close();
		}
	}
}
