package com.mellabex.library.model;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Status and body of a Google web API reply. The body is read once, here, so it can be read
 * again through getContent.
 */
public class GoogleSearchResult {

	private int mStatusCode;
	private String mContent;

	public GoogleSearchResult(HttpResponse response) throws IOException {
		mStatusCode = response.getStatusLine().getStatusCode();
		mContent = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : "";
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public String getContent() {
		return mContent;
	}
}
