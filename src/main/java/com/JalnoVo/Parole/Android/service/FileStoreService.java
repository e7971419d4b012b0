/*
 * Bound service that writes byte blocks received over a Messenger into files under the app's files
 * directory. onBind hands out the binder of the Messenger held by IncomingHandler. Message 3
 * carries a Bundle with "data" bytes and a "name" path, with arg1 as the 1-based block index and
 * arg2 as the block count. A single block is written straight to its target. Several blocks are
 * appended to a ".tmp" sibling, which replaces the target after the last block passes a size
 * check.
 */
package com.JalnoVo.Parole.Android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stores data blocks received by message in the files directory.
 */
@SuppressWarnings("ALL")
public class FileStoreService extends Service {
	/** The name of the <code>Intent</code> action to bind to */
	public static String STORE_ACTION = "jalnovo.intent.action.STORE";
	/**
	 * Created in the service constructor, so every bind returns the binder of this same handler's
	 * Messenger.
	 */
	private IncomingHandler handler;

	private class IncomingHandler extends Handler {
		final public Messenger messenger = new Messenger(this);

		public IncomingHandler() {
			super();
		}

		public IBinder getBinder() {
			return messenger.getBinder();
		}

		@SuppressWarnings("ResultOfMethodCallIgnored")
		@Override
		public void handleMessage(Message msg) {
			// Only code 3 writes anything, and an IOException is only printed, so the sender gets
			// no reply either way.
			switch (msg.what) {
			case 1:
				Log.d("srv", "test");
				break;

			case 2:
				// ignored
				break;

			case 3:
				try {
                    writeBlock(msg);
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;

			default:
				super.handleMessage(msg);
			}
		}
	}

	public FileStoreService() {
		super();
		handler = new IncomingHandler();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return handler.getBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	private void writeBlock(Message msg) throws IOException {

		Bundle bundle = msg.getData();
		if (bundle == null) return;
		byte[] data = bundle.getByteArray("data");
		String filepath = bundle.getString("name");
		if (data == null || bundle == null)
			return;

		File dir = getFilesDir();
		File dst = new File(dir, filepath);
		// reject names that leave the files directory
		if (!dst.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
			return;

		// More than one block goes through a .tmp file, so the target is replaced only once all
		// blocks have arrived.
		boolean perBlock = msg.arg2 > 1;
		File out;
		if (perBlock) {
			out = new File(dir, filepath + ".tmp");
		} else {
			out = dst;
		}

		// Blocks after the first (arg1 > 1) append; the first block truncates, so a resent first
		// block restarts the file.
		FileOutputStream of = new FileOutputStream(out, msg.arg1 > 1);
		try {
			of.write(data);
		} finally {
			of.close();
		}

		if (perBlock && msg.arg1 == msg.arg2) {
			// On the last block, every block before it must have been a full 262144 bytes. For
			// example, with 4 blocks the file must hold at least 3 × 262144 = 786432 bytes, or it
			// is deleted.
			if (out.length() < (msg.arg2 - 1) * 262144) {
				out.delete();

				Log.e("migrate", "blocks missing");

			}	else {
                // The old target is removed first so that renameTo can give the assembled file its
                // name.
                if (dst.exists()) dst.delete();
				out.renameTo(dst);
			}
		}
	}

}
