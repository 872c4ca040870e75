package com.galleren.myvideo.download.model;

/**
 * A failed download. Codes as AsyncFileDownloader sets them: 1 no url, 2 no context, 3 no network,
 * 5 storage not writable, 6 connect timeout, 7 read timeout, 8 not found, 9 not enough space,
 * 256 any other failure; 0 when none is known.
 */
public class DownloadException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public DownloadException() {
		this(0);
	}

	public DownloadException(int code) {
		super(describe(code));
		this.code = code;
	}

	public DownloadException(String message) {
		super(message);
		this.code = 0;
	}

	public int getCode() {
		return code;
	}

	private static String describe(int code) {
		switch (code) {
			case 1:
				return "no download url";
			case 2:
				return "no context";
			case 3:
				return "network not available";
			case 5:
				return "storage not writable";
			case 6:
				return "connect timeout";
			case 7:
				return "read timeout";
			case 8:
				return "file not found on the server";
			case 9:
				return "not enough free space";
			case 256:
				return "download failed";
			default:
				return "download error " + code;
		}
	}
}
