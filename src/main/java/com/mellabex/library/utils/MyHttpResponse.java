package com.mellabex.library.utils;

/**
 * The answer of one HTTP call: the status code, the body as text and, for binary downloads, the
 * raw bytes. Calls that never reached the server carry a made-up status (for example -1).
 */
public class MyHttpResponse {
	private Integer mStatusCode;
	private String mContent;
	private boolean mSuccess = false;
	private byte[] mData = null;

	public MyHttpResponse(int statusCode, String content) {
		mStatusCode = statusCode;
		mContent = content;
	}

	/**
	 * A response built by the app itself. A failure gets the status -1, so it never reads as 200.
	 */
	public MyHttpResponse(boolean success, String content) {
		mStatusCode = success ? 200 : -1;
		mContent = content;
		mSuccess = success;
	}

	public Integer getStatusCode() {
		return mStatusCode;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public boolean isSuccess() {
		return mSuccess;
	}

	public void setSuccess(boolean success) {
		mSuccess = success;
	}

	public byte[] getData() {
		return mData;
	}

	public void setData(byte[] data) {
		mData = data;
	}
}
