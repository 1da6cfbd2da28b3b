package com.valrarel.agencyapp;

import com.valrarel.amigosfinancial.R;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {
	/**
	 * A fixed id means each new notification replaces the previous one.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;

	static final String TAG = "GCMDemo";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	/**
	 * Posts a notification for send errors, deletions and normal messages; other message types are
	 * ignored. It always releases the wake lock at the end.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/**
			 * Filter messages based on message type. Since it is likely that
			 * GCM will be extended in the future with new message types, just
			 * ignore any message types you're not interested in, or that you
			 * don't recognize. *
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				sendNotification("Send error: " + extras.toString(), extras);
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				sendNotification(
						"Deleted messages on server: " + extras.toString(),
						extras);
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				Log.i(TAG, "Received: " + extras.toString());
				try{
					// The "alert" extra is the notification text.
					sendNotification(extras.getString("alert"), extras);
				}
				catch(Exception e){
					Log.e(TAG, "Notification not posted", e);
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);

	}
	// Put the message into a notification and post it.
	private void sendNotification(String msg, Bundle bundle) {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getResources().getString(R.string.app_name))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg);
		
		String action = null;
		try{
			action = bundle.getString("action");
		}
		catch(Exception e){

		}
		PendingIntent contentIntent = null;
		if(action!=null){

			if(action.equals("Call")){
				String dialString = "tel: " + bundle.getString("argument");
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_DIAL, Uri.parse(dialString)), PendingIntent.FLAG_UPDATE_CURRENT);
			}

			if(action.equals("View")){
				Uri uriUrl = Uri.parse(bundle.getString("argument"));
				contentIntent =  PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW, uriUrl), PendingIntent.FLAG_UPDATE_CURRENT);
			}
			if(action.equals("Email")){
				String uriText = "mailto:" + bundle.getString("argument");
				Uri uri = Uri.parse(uriText);

				Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, bundle.getString("emailSubject"));
				sendIntent.putExtra(Intent.EXTRA_TEXT, bundle.getString("emailBody"));
				contentIntent =  PendingIntent.getActivity(this, 0, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			mBuilder.setContentIntent(contentIntent);
		}

		
		

		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
