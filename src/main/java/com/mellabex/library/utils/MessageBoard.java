package com.mellabex.library.utils;

import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

/**
 * Hands messages to the screen that waits for them: a screen registers its Handler under an id,
 * and postMessage() sends to the Handler under that id, if one is registered.
 */
public class MessageBoard {
	private static MessageBoard mInstance = null;

	private final SparseArray<Handler> mHandlers = new SparseArray<Handler>();

	private MessageBoard() {
	}

	public static synchronized MessageBoard getInstance() {
		if (mInstance == null) {
			mInstance = new MessageBoard();
		}
		return mInstance;
	}

	public synchronized void registerHandler(Handler handler, int id) {
		mHandlers.put(id, handler);
	}

	public synchronized void unRegisterHandler(int id) {
		mHandlers.remove(id);
	}

	public synchronized void postMessage(String message, int id) {
		Handler handler = mHandlers.get(id);
		if (handler != null) {
			handler.sendMessage(Message.obtain(handler, id, message));
		} else {
			Logger.LOG("UbiC/MessageBoard", "postMessage: no handler for id " + id);
		}
	}
}
