package com.JalnoVo.Android.Tools;

import android.content.Context;

import app.dto.Validator;

/**
 * Routes the data messages of the push service to commands of the app, one command per key of
 * the message data.
 */
public class MessagingBridge
{
	public interface Command
	{
		void run(Context context, String argument);
	}

	public void route(String key, final Command command)
	{
		MessagingService.registerHandler(key, new Validator()
		{
			@Override
			public boolean check(Context context, String argument)
			{
				command.run(context, argument);
				return true;
			}
		});
	}
}
