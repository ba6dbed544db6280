package com.mellabex.library.networkutils;

import android.content.Context;

/**
 * A server call run in the background. The outcome goes to the handler as a status code and the
 * values the command documents.
 */
public interface NetworkCommandInterface {

	void execute(Context inContext, NetworkCommandResponseInterface withReturnResponseHandler, Object... andArgsIfAny);
}
