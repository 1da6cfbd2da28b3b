// Stand-in for Google Play services' GoogleCloudMessaging (not served by any registry): reads the
// message type that a received GCM broadcast carries in its "message_type" extra.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging
{
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private GoogleCloudMessaging()
	{
	}

	public static GoogleCloudMessaging getInstance(Context context)
	{
		// New object each call; the library reuses one.
		return new GoogleCloudMessaging();
	}

	/** A received message without a type is a plain message. */
	public String getMessageType(Intent intent)
	{
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
