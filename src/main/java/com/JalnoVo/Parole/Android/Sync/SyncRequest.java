package com.JalnoVo.Parole.Android.Sync;

import android.content.Intent;
import android.util.Base64;

import util.core.FileNames;
import util.core.StringUtils;

import com.JalnoVo.Parole.EncryptedBlob;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.VaultItem;

import java.util.UUID;

/**
 * A sync request encoded as a string: '0' followed by a UUID and a path,
 * or '1' followed by a path.
 */
public class SyncRequest {
	public UUID uuid;
	public String path = null;
	public int type = -1;

	private String requestString;

	/**
	 * An empty or null string leaves type at -1 and requestString null, so writeTo then stores a
	 * null extra.
	 */
	public SyncRequest(String requestString) {
		if (StringUtils.isEmpty(requestString))
			return;
		this.requestString=requestString;
		switch (requestString.charAt(0)) {
		case '1':
			path = requestString.substring(1);
			type =1;
			break;
		case '0':
			// A UUID that fails to parse leaves type at -1 and path null.
			if (!parseUuid(requestString, 1))
				return;
			// A type-0 request needs at least 38 characters: the marker, a 28-character UUID, and
			// a path of at least 9 characters starting at index 29.
			if (requestString.length()<(29+9))
				return;
			path=requestString.substring(29);
			type=0;
			break;
		}
	}
	
	/** Parse request from an Intent */
	public static SyncRequest fromIntent(Intent in) {
		return new SyncRequest(in==null ? null : in.getStringExtra("Request"));
	}
	
	/** Prepare an Intent Bundle to execute this request. */
	public void writeTo(Intent in) {
		if (in!=null)
			in.putExtra("Request", requestString);
	}

	/** Parse a UUID string from a request. */
	private boolean parseUuid(String req,int offset) {
		try {
			// Reads exactly 28 characters starting at offset; a short string throws inside the try
			// and is reported as false.
			uuid = FileNames.uuidFromString(req.substring(offset,offset+28));
			return true;
		}
		catch (Exception ex) {
			return false;
		}
	}

	/** If possible, transform the decoded path with the vault's blob */
	public byte[] decryptPayload(SyncVault vault) {
		if (vault==null)
			return null;
		if (!vault.isUnlocked())
			return null;
		EncryptedBlob blob = vault.getBlobSource();
		if (blob==null)
			return null;
		try {
			// Any decoding or transform failure, including a null path, is returned as null rather
			// than thrown.
			return blob.transform(Base64.decode(path, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), true);
		}
		catch (Exception ex) {
			return null;
		}
	}
	
	/** Attempt to send the payload for this request to the server in the background */
	public boolean sendPayload(SyncVault vault,final byte[] payload) {
		// Returns true once the upload thread starts; upload failures inside the thread are
		// swallowed, so true does not mean the server received the data.
		if ((vault==null) || (payload==null))
			return false;
		final VaultItem entry=vault.getActiveList();
		if (entry==null)
			return false;
		final String tag=entry.getTag();
		if (tag==null)
			return false;
		
		Thread th=new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					SyncClient sc=new SyncClient(tag);
					sc.uploadFile(path,payload);
				}
				catch (Exception ex) {}
			}
		});
		th.start();
		return true;
	}
	
	/** Attempt to send this request to the server */
	public boolean send(SyncVault vault) {
		// Sends an empty payload, so only the request path reaches the server.
		return sendPayload(vault,new byte[0]);
	}
}
