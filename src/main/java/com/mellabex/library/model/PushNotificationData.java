package com.mellabex.library.model;

/**
 * One push message, as read from its payload: text, type, reference, whether the server wants an
 * acknowledgement, how long to show it, its sound and the booking it is about.
 */
public class PushNotificationData {

	private String mTitle;
	private String mMessage;
	private int mMessageType;
	private String mNotifRef;
	private boolean mRequiresAcknowledgement;
	private int mDisplayTime;
	private String mSoundName;
	private int mSoundRepeat;
	private int mBookingId;

	public PushNotificationData() {
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public int getMessageType() {
		return mMessageType;
	}

	public void setMessageType(int messageType) {
		mMessageType = messageType;
	}

	public String getNotifRef() {
		return mNotifRef;
	}

	public void setNotifRef(String notifRef) {
		mNotifRef = notifRef;
	}

	public boolean isRequiresAcknowledgement() {
		return mRequiresAcknowledgement;
	}

	public void setRequiresAcknowledgement(boolean requires) {
		mRequiresAcknowledgement = requires;
	}

	/** Seconds the notification stays up; 0 keeps it. */
	public int getDisplayTime() {
		return mDisplayTime;
	}

	public void setDisplayTime(int seconds) {
		mDisplayTime = seconds;
	}

	public String getSoundName() {
		return mSoundName;
	}

	public void setSoundName(String soundName) {
		mSoundName = soundName;
	}

	public int getSoundRepeat() {
		return mSoundRepeat;
	}

	public void setSoundRepeat(int times) {
		mSoundRepeat = times;
	}

	public int getBookingId() {
		return mBookingId;
	}

	public void setBookingId(int bookingId) {
		mBookingId = bookingId;
	}
}
