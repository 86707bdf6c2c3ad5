package com.quatevio.android.udm;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Telephony;

/** This class provides functionality for watching for MMS messages directly in the Inbox,
 *  using a content observer.
 */
public class MmsContentObserver extends ContentObserver {
	
	private Context context;
	private long lastMessageId = 0;
	
	/**
	 * Records the newest MMS ID at construction, so messages already in the store are never
	 * reported as new.
	 */
	public MmsContentObserver( Handler handler, Context context ) {
		super( handler );
		this.context = context;
		
		Cursor c = this.context.getContentResolver().query(
			Telephony.Mms.CONTENT_URI,
			null,
			null,
			null,
			"date desc"
		);
		if ( c != null && c.moveToFirst() ) {
			lastMessageId = c.getLong( c.getColumnIndex("_id") );
		}
		if ( c != null ) c.close();
	}
	
	@Override
	public void onChange( boolean selfChange ) { 
		// Older platforms call only this overload, so it is forwarded so both paths share one
		// handler.
		onChange( selfChange, null );
	}
	
	@Override
	public void onChange( boolean selfChange, Uri uri ) {
		
		Log.v( 
			"MmsContentObserver",
			"onChange() called. selfChange: " + selfChange + "; Uri: " + uri
		);
		
		// Starts from the last known ID, so a null or empty cursor counts as "no change".
		long messageId = lastMessageId;
		
		Cursor c = context.getContentResolver().query(
			Telephony.Mms.CONTENT_URI,
			null,
			null,
			null,
			"date desc"
		);
		
		// Sorting by "date desc" puts the newest message first. Only that row is examined, so
		// several messages arriving before a single callback produce one service request.
		if ( c != null && c.moveToFirst() ) {
			messageId = c.getLong( c.getColumnIndex("_id") );
		}
		
		// If we have a new message, pass it on the the IncomingSmsService
		if ( messageId != lastMessageId ) {
			// Updated before the type check, so a sent message's ID is also remembered and is not
			// checked again on the next change.
			lastMessageId = messageId;
			
			// We also need to get the message type, so we can ignore sent messages.
			int messageType = c.getInt( c.getColumnIndex("msg_box") );
			// 2 = sent, 4 = outbox
			if ( messageType == 2 || messageType == 4 ) {
				// This early return skips the close at the end, so the cursor has to be closed
				// here.
				c.close();
				return;
			}
			
			Log.v( 
				"MmsContentObserver",
				"Asking IncomingSmsService to process MMS with DB ID " + messageId
			);
			
			Intent intent = new Intent( context, IncomingSmsService.class );
			intent.setAction( "new_mms_from_database" );			
			intent.putExtra( "message_id", messageId );
			
			context.startService( intent );
		}
		
		if ( c != null ) c.close();
	}
}
