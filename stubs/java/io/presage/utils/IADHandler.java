// Stand-in for the Presage ads SDK: told whether an asked-for ad was found, and when it closes.
package io.presage.utils;

public interface IADHandler {
	void onAdNotFound();
	void onAdFound();
	void onAdClosed();
}
