package com.mellabex.library.networkutils;

/**
 * Receives the outcome of a network command on the main thread.
 */
public interface NetworkCommandResponseInterface {

	void onNetworkCommandCompletedExecution(int withStatus, Object... andResponseParamsIfAny);
}
