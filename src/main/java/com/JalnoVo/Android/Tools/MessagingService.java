/*
 * Receives Firebase Cloud Messaging callbacks and passes them on through static hooks. Tokens,
 * whether pushed to onNewToken or fetched by refreshToken, reach handleNewToken, which logs them
 * and forwards them to tokenListener if one is set. Data payloads are matched against keys
 * registered with registerHandler, and each matching handler gets that key's value. The handler
 * map is static and shared between threads, so registration and dispatch both lock on it.
 */
package com.JalnoVo.Android.Tools;

import app.dto.StringCallback;
import app.dto.Validator;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import util.core.AppLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MessagingService extends FirebaseMessagingService
{
	/**
	 * Receives every new token; when null, tokens are only logged.
	 */
	public static StringCallback tokenListener;

	@Override
	public void onNewToken(String Text)
	{
		handleNewToken(Text, true);
	}

	private static final HashMap< String, Validator > handlers = new HashMap<>();

	public static void registerHandler(String Key, Validator Proc)
	{
		synchronized(handlers)
		{
			handlers.put(Key, Proc);
		}
	}

	private static void handleNewToken(String Text, boolean Refresh)
	{
		AppLog.debug("DeviceId", "Refreshed token: " + Text);
		if(tokenListener != null) tokenListener.onResult(Text);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		AppLog.debug("DeviceId", "From: " + remoteMessage.getFrom());
		Map< String, String > data = remoteMessage.getData();
		if(data != null && data.size() > 0)
		{
			AppLog.debug("DeviceId", "Message data payload: " + data);
			synchronized(handlers)
			{
			Iterator< String > keys = handlers.keySet().iterator();
			while(keys.hasNext())
			{
				String key = keys.next();
				// A handler runs only if its key appears in the payload, so unrelated keys in one
				// message are ignored.
				if(data.containsKey(key))
				{
					Validator proc = handlers.get(key);
					// A key registered with a null handler is removed the first time a payload
					// contains it. Removal goes through the iterator because the map is being
					// walked.
					if(proc == null) keys.remove();
					else
					{
						try
						{
							String message = data.get(key);
							proc.check(this, message);
						}
						catch(Exception Ex)
						{
							// A failing handler is logged and the loop continues with the
							// remaining keys.
							AppLog.warnWithListener("DeviceId", "handler " + key, Ex);
						}
					}
				}
			}
			}
		}

		if(remoteMessage.getNotification() != null)
		{
			AppLog.debug("DeviceId", "Message Notification Body: " + remoteMessage.getNotification().getBody());
		}
	}

	public static void refreshToken(final boolean Refresh)
	{
		try
		{
			// The token arrives asynchronously. Only exceptions thrown while starting the request
			// reach the catch below.
			FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener< InstanceIdResult >()
			{
				@Override
				public void onSuccess(InstanceIdResult instanceIdResult)
				{
					String newToken = instanceIdResult.getToken();
					handleNewToken(newToken, Refresh);
				}
			});
		}
		catch(Exception Ex)
		{
			AppLog.warnWithListener("DeviceId", "refreshToken", Ex);
		}
	}

}
