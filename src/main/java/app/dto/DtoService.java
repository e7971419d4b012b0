/*
 * Bound Android service that answers Messenger requests. onBind hands out the binder of a
 * Handler-backed Messenger. Each incoming Message is routed by its what code to the RequestHandler
 * returned by handlerFor, which fills a request Dto from the message data, calls handle and
 * replies to replyTo. The reply copies what and arg1 and puts a status in arg2: 0 success, 1
 * exception, 2 no handler or no data object, 3 request not restored. onCreate must run before
 * messages arrive, because it gives the handler its service reference; until then every message is
 * answered as unhandled.
 */
package app.dto;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public abstract class DtoService extends Service {

	private MessageHandler connection;

	public abstract static class RequestHandler<F extends Dto, A extends Dto> {

		/**
		 * Builds a reply only when the sender gave a replyTo; without one the request is still
		 * read and handled, but nothing is sent back.
		 */
		void process(DtoService service, Message data) {
			if (data == null) return;
			this.context = service;

			F params = createData();
			Message response = null;

			if (data.replyTo != null) {
				response = Message.obtain();
				response.what = data.what;
				response.arg1 = data.arg1;
			}

			if (params == null) {
				if (response == null) return;
				response.arg2 = 2;
				reply(response, data.replyTo);
				return;
			}

			params.readRequest(data.getData());

			if (!params.restored) {
				if (response == null) return;
				response.arg2 = 3;
				reply(response, data.replyTo);
				return;
			}

			// Exceptions from handle and from writing the response both end up as arg2 1, with the
			// message text and class name in the data bundle.
			try {
				A answerValues = handle(params);
				if (response == null) return;
				response.arg2 = 0;
				if (answerValues != null) {
					Bundle outData = new Bundle();
					answerValues.writeResponse(outData);
					response.setData(outData);
				}
				reply(response, data.replyTo);
			} catch (Throwable error) {
				Log.e("DTOService", "handle", error);
				if (response == null) return;
				response.arg2 = 1;
				Bundle outData = new Bundle();
				outData.putString("ErrorMessage", error.getMessage());
				outData.putString("ErrorType", error.getClass().getName());
				response.setData(outData);		
				reply(response, data.replyTo);
			}
		}

		/**
		 * Service the current request is handled for.
		 */
		private Context context;

		/**
		 * Constructor.
		 */
		public RequestHandler() {
		}

		protected abstract F createData();

		/**
		 * Do the work.
		 *
		 * @param params request values
		 */
		protected abstract A handle(F params);

		/**
		 * Context of the service.
		 *
		 * @return the service
		 */
		protected Context getContext() {
			return context;
		}

	}

	/**
	 * A RemoteException, such as the client process being gone, is only logged.
	 */
	private static void reply(Message response, Messenger to) {
		if (response!=null && to!=null) try {
			to.send(response);
		} catch (RemoteException error) {
			Log.e("DTOService", "reply", error);
		}
	}

	/**
	 * Returning null makes the message fall through to dispatch, which answers with arg2 2.
	 */
	protected abstract RequestHandler<?, ?> handlerFor(int messageCode);

	/**
	 * The no-argument Handler binds to the Looper of the thread constructing the service, so all
	 * messages are handled on that thread.
	 */
	public DtoService() {
		connection = new MessageHandler();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return connection.getBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Until this assignment handleMessage treats every message as unhandled.
		connection.service = this;
	}

	private static class MessageHandler extends Handler { 
		public DtoService service;

		public final Messenger messenger = new Messenger(this);

		public MessageHandler() {
		}

		public IBinder getBinder() {
			return messenger.getBinder();
		}

		@Override
		public void handleMessage(Message data) {
			RequestHandler<?, ?> handler = service == null ? null : service.handlerFor(data.what);
			if (handler == null)
				dispatch(data);
			else
				handler.process(service, data);
		}

		private void dispatch(Message request) {
			Messenger replyTo = request.replyTo;
			// Without a replyTo an unhandled message is dropped silently.
			if (replyTo == null) return; 
			// Answers with a new message, since the incoming one is still in use by the Looper.
			Message response = Message.obtain();
			response.what = request.what;
			response.arg1 = request.arg1;
			response.arg2 = 2;
			reply(response, replyTo);
		}

	}

}
