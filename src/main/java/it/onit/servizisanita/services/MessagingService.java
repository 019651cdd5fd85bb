/*
 * Turns incoming push messages into tappable system notifications that open
 * WebServiziSanitaActivity at a URL chosen from the message. onMessageReceived parses the JSON in
 * the "custom" data entry and sends its "Tipo" value to one of three builders: news, appointment
 * reminder, or generic for any other type. Each builder takes a time-based id from getUniqueInt
 * and uses it both as the notification id and as the PendingIntent request code. On Android O and
 * later, posting needs the "default" channel, which onCreate sets up before any message is
 * handled.
 */
package it.onit.servizisanita.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.onit.servizisanita.Constants;
import it.onit.servizisanita.R;
import it.onit.servizisanita.WebServiziSanitaActivity;
import it.onit.servizisanita.data.NotificationsSingleton;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagingService extends FirebaseMessagingService {
	
	/**
	 * Compared exactly, case included, with the payload's "Tipo" field; any other value, including
	 * an empty one, takes the generic branch.
	 */
	private static final String TIPO_NEWS = "TIPO_NEWS";
	
	private static final String TIPO_APPUNTAMENTO = "TIPO_APPUNTAMENTO";
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The service context is only attached from here on, so system services are available.
		this.initNotificationChannel();
	}
	
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		
		try {
			
			Map<String, String> data = remoteMessage.getData();
			
			// A missing "custom" entry, or malformed JSON, which throws JSONException, drops the
			// message without a notification.
			if (data.get("custom") == null) {
				return;
			}
			JSONObject jObj = new JSONObject(data.get("custom"));
			
			// getJSONObject and getString throw JSONException when "a" or any of Message, Title or
			// Tipo is absent, so such a payload ends in the catch and posts nothing.
			String body = jObj.getJSONObject("a").getString("Message");
			String title = jObj.getJSONObject("a").getString("Title");
			String tipo = jObj.getJSONObject("a").getString("Tipo");
			
			// The constant is the receiver, so the comparison cannot throw whatever tipo holds.
			if(TIPO_NEWS.equals(tipo)){
				
				// IdNews, IdAppuntamento and Link are optional: an absent one arrives as null.
				String idNews = jObj.getJSONObject("a").optString("IdNews", null);
				this.createNewsNotification(title, body, idNews);
				
			}else if(TIPO_APPUNTAMENTO.equals(tipo)){
				
				String id = jObj.getJSONObject("a").optString("IdAppuntamento", null);
				this.createReminderNotification(title, body, id);
				Log.d("FirebaseMessage", "tipo");
				
			}else{
				
				String link = jObj.getJSONObject("a").optString("Link", null);
				this.createGenericNotification(title, body, link);
				
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	private void createNewsNotification(String title, String body, String idNews) {
		
		// A new id per call means a later notification is added next to earlier ones rather than
		// replacing them.
		int notificationId = this.getUniqueInt();
		
		Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
		
		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(this, "default")
						.setSmallIcon(R.drawable.ic_notifica)
						.setLargeIcon(largeIcon)
						.setContentTitle(title)
						.setContentText(body)
						.setAutoCancel(true);
		
		Intent intent;
		
		// Without an id the tap opens the news section; with one it opens the news detail page,
		// and idNews is concatenated as is, so "42" gives the detail URL followed by "?id=42".
		if(idNews == null){
			
			intent = new Intent(this, WebServiziSanitaActivity.class);
			intent.putExtra(WebServiziSanitaActivity.EXTRA_URL, Constants.getUrlConnection(Constants.CATEGORIA_NEWS, this));
			intent.putExtra(WebServiziSanitaActivity.EXTRA_ICON,R.drawable.ic_news);
			// NEW_TASK is required to start an activity from outside an activity context. With the
			// default launch mode, CLEAR_TOP plus SINGLE_TOP hands the intent to a running
			// instance's onNewIntent, while CLEAR_TOP alone, as in the detail branch, recreates
			// the activity so it loads the new URL.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
		}else{
			
			intent = new Intent(this, WebServiziSanitaActivity.class);
			intent.putExtra(WebServiziSanitaActivity.EXTRA_URL, Constants.getUrlConnection(Constants.API_NEWS_DETTAGLIO, this)+"?id="+idNews);
			intent.putExtra(WebServiziSanitaActivity.EXTRA_ICON,R.drawable.ic_news);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
		}
		
		// Intents that differ only in their extras count as the same PendingIntent, so the
		// per-notification request code keeps each tap bound to its own URL instead of reusing the
		// first one created.
		PendingIntent pIntent = PendingIntent.getActivity(this, notificationId, intent, 0);
		builder.setContentIntent(pIntent);
		
		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		notificationManager.notify(notificationId/* ID of notification */, builder.build());
		
	}
	
	private void createReminderNotification(String title, String body, String idAppuntamento) {
		
		int notificationId = this.getUniqueInt();
		
		Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
		
		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(this, "default")
						.setSmallIcon(R.drawable.ic_notifica)
						.setLargeIcon(largeIcon)
						.setContentTitle(title)
						.setContentText(body)
						.setAutoCancel(true);
		
		Intent intent;
		
		// Same layout as the news case, but the fallback is the services section and the icon is
		// ic_servizi.
		if(idAppuntamento == null){
			
			intent = new Intent(this, WebServiziSanitaActivity.class);
			intent.putExtra(WebServiziSanitaActivity.EXTRA_URL, Constants.getUrlConnection(Constants.CATEGORIA_SERVIZI, this));
			intent.putExtra(WebServiziSanitaActivity.EXTRA_ICON,R.drawable.ic_servizi);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
		}else{
			
			String link = Constants.getUrlConnection(Constants.API_APPUNTAMENTO_DETTAGLIO, this);
			// appendQueryParameter encodes the id and uses "&" when the base URL already has a
			// query, so id "7" becomes "id=7" on the appointment detail URL.
			Uri uri = Uri.parse(link).buildUpon()
					.appendQueryParameter("id", idAppuntamento)
					.build();
			
			intent = new Intent(this, WebServiziSanitaActivity.class);
			intent.putExtra(WebServiziSanitaActivity.EXTRA_URL, uri.toString());
			intent.putExtra(WebServiziSanitaActivity.EXTRA_ICON,R.drawable.ic_servizi);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
		}
		
		PendingIntent pIntent = PendingIntent.getActivity(this, notificationId, intent, 0);
		builder.setContentIntent(pIntent);
		
		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		notificationManager.notify(notificationId/* ID of notification */, builder.build());
		
	}
	
	private void createGenericNotification(String title, String body, String link) {
		
		int notificationId = this.getUniqueInt();
		
		Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
		
		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(this, "default")
						.setSmallIcon(R.drawable.ic_notifica)
						.setLargeIcon(largeIcon)
						.setContentTitle(title)
						.setContentText(body)
						.setAutoCancel(true);
		
		Intent intent;
		
		if(link == null){
			
			intent = new Intent(this, WebServiziSanitaActivity.class);
			intent.putExtra(WebServiziSanitaActivity.EXTRA_URL, Constants.getUrlConnection(Constants.CATEGORIA_NOTIFICHE, this));
			intent.putExtra(WebServiziSanitaActivity.EXTRA_ICON,R.drawable.ic_news);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
		}else{
			
			intent = new Intent(this, WebServiziSanitaActivity.class);
			// Constants.getUrlRedirect receives both the payload link and the notifications page
			// URL and returns the URL to load.
			intent.putExtra(WebServiziSanitaActivity.EXTRA_URL, Constants.getUrlRedirect(link, this, Constants.getUrlConnection(Constants.CATEGORIA_NOTIFICHE, this)));
			intent.putExtra(WebServiziSanitaActivity.EXTRA_ICON,R.drawable.ic_news);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
		}
		
		PendingIntent pIntent = PendingIntent.getActivity(this, notificationId, intent, 0);
		builder.setContentIntent(pIntent);
		
		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		notificationManager.notify(notificationId/* ID of notification */, builder.build());
		
		// Only the generic path calls add() on the shared NotificationsSingleton; news and
		// reminder notifications never reach it.
		NotificationsSingleton.getCurrent(this).add();
		
	}
	
	private int getUniqueInt() {
		// The mask keeps the low 28 bits of the clock, so the result is never negative and fits an
		// int. It cycles every 268,435,456 ms, about 74.6 hours. Two calls within the same
		// millisecond return the same id, and the second notification replaces the first.
		return (int) (System.currentTimeMillis() & 0xfffffff);
	}
	
	private void initNotificationChannel() {
		
		// Notification channels exist only from API 26; on older versions the builders' channel id
		// has no effect and nothing needs creating.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		
		// Must equal the "default" id passed to every NotificationCompat.Builder here, or
		// notifications on O and later would target a channel that does not exist.
		String channelId = "default";
		
		// Get the notification manager.
		NotificationManager notificationManager =
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		NotificationChannel notificationChannel =
				notificationManager.getNotificationChannel(channelId);
		
		// If the notification channel is not null, then it is created and set up.
		if (notificationChannel != null) {
			return;
		}
		
		// Create the notification channel.
		notificationChannel =
				new NotificationChannel(channelId, "Notifiche"+getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
		notificationChannel.setDescription("Notifiche per l'app " + getString(R.string.app_name));
		
		// Set the notification channel for the notification manager.
		notificationManager.createNotificationChannel(notificationChannel);
		
	}
	
}
