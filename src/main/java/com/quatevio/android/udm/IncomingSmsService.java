package com.quatevio.android.udm;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.android.mms.transaction.TransactionSettings;
import com.google.android.mms.ContentType;
import com.google.android.mms.pdu_alt.EncodedStringValue;
import com.google.android.mms.pdu_alt.GenericPdu;
import com.google.android.mms.pdu_alt.MultimediaMessagePdu;
import com.google.android.mms.pdu_alt.NotificationInd;
import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduHeaders;
import com.google.android.mms.pdu_alt.PduParser;
import com.google.android.mms.pdu_alt.PduPart;
import com.google.android.mms.pdu_alt.RetrieveConf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class IncomingSmsService extends Service {

    /*
    This service handles incoming SMS and MMS messages. MMS messages must be downloaded and
    parsed before they can be read.
     */

    private TelephonyManager telephonyManager;
    private SharedPreferences preferences;
    private ConnectivityManager connectivityManager;

    /**
     * Intents with this action carry a "message_id" long extra holding the MMS database row ID.
     */
    public static final String NEW_MMS_FROM_DATABASE = "new_mms_from_database";

    // Incoming WAP push intents waiting for an MMS download.
    private LinkedList<Intent> pendingIntents = null;
	
	// Network request times which have already been handled. onAvailable() may be
	// called more than once for the same request.
	private HashSet<Long> handledRequestTimes = new HashSet<>();
	
	// Network callbacks for pending MMS downloads. They are unregistered once the queue is empty.
	private ArrayList<ConnectivityManager.NetworkCallback> mmsNetworkCallbacks = new ArrayList<>();
	
	// True while a download task is working through the pending intents.
	private boolean downloadRunning = false;
	
	// Used to launch the reader for one message at a time.
	private UserInteractionSemaphore readerSemaphore = null;
	
	// Holds incoming messages which need to be read.
	private class QueuedMessage {
		public boolean isMms;
		public String sender;
		public String[] recipients;
		public String text;
		public String audioMimeType;
		public byte[] audioData;
        public String messageId;

		public QueuedMessage() {
            isMms = false;
            sender = "";
            recipients = null;
            text     = "";
            audioMimeType = "";
            audioData = null;
        }
	}
	/**
	 * Created in onStartCommand(), so the clear-queue receiver checks for null.
	 */
	private LinkedList<QueuedMessage> messageQueue = null;
	
	// This tracks how many times we've attempted to download an MMS message
	// during the current reception event (we'll stop trying if we exceed a
	// certain value).
	private int downloadAttempts = 0;
    /**
     * Reset to 0 for each NEW_MMS_FROM_DATABASE intent.
     */
    private int senderRetryCount;   // Counts number of times we check for sender in an incoming MMS message.

    // Message IDs which have already been processed, so that a message arriving both
    // through downloading and through the database is only handled once.
    private HashSet<String> processedMessageIds = new HashSet<>();

	// We use this to receive requests to clear the message queue.
	private BroadcastReceiver clearQueueReceiver;


    @Override
	public void onCreate() {
		super.onCreate();
		Util.init(this);
		Log.v("IncomingSmsService", "onCreate() called.");

		// Create a BroadcastReceiver for receiving requests to clear the message queue.
        clearQueueReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
        		Log.v("IncomingSmsService", "Received request to clear the message queue.");
        		if (messageQueue != null) {
        			messageQueue.clear();
        		}
        		// stopWaiting() is only called when the semaphore reports it is waiting.
        		if (readerSemaphore == null || !readerSemaphore.isCurrentlyWaiting()) {
        			return;
        		}
        		readerSemaphore.stopWaiting();
            }
        };
        // Registered here and unregistered in onDestroy(). The two calls must stay paired.
        registerReceiver(clearQueueReceiver, 
        		     new IntentFilter("com.quatevio.android.udm.clear_text_queue"));
	}


    /*
    Handler for the service's Messenger.
     */
    static class MessengerHandler extends Handler {
        @Override
        public void handleMessage (Message m) {
            super.handleMessage(m);
        }
    }
    /**
     * Binding returns this messenger, but its handler does nothing beyond the default, so incoming
     * messages are ignored.
     */
    final Messenger messenger = new Messenger(new MessengerHandler());


    @Override
    /*
    Called when the android system launches the service with a intent.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public int onStartCommand(Intent intent, int flags, int startId) {
        Util.init(this);

        // START_STICKY is returned even without permissions, so the service stays registered for
        // later intents.
        if (!Util.allPermissionsEnabled(this)) {
            Log.d("IncomingSmsService", "Cannot handle incoming SMS/MMS due to lack of permissions.");
            return Service.START_STICKY;
        }

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        Log.v("IncomingSmsService", "Intent Received in onStartCommand(): " + Log.intentToString(intent, 2));
		// A sticky restart can deliver a null intent. START_STICKY keeps the service alive to take
		// later broadcasts.
		if (intent==null || intent.getAction() == null) {
			return Service.START_STICKY;
		}
		// Created once and kept across commands, so messages queued by earlier intents survive.
		if (messageQueue == null) {
			messageQueue = new LinkedList<QueuedMessage>();
		}
		if (readerSemaphore == null) {
			readerSemaphore = new UserInteractionSemaphore();
		}
		if (pendingIntents == null) {
			pendingIntents = new LinkedList<Intent>();
		}

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Launch the message reader for incoming text messages.  For incoming
		// MMS, we wait for the download to be finished and then launch the
		// reader from within the MMS download thread.
        if (intent.getAction().equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION) ||
            intent.getAction().equals(Telephony.Sms.Intents.DATA_SMS_RECEIVED_ACTION)
                ) {

            // This code is called both for incoming text messages and data messages. The same
            // logic is used to process both.
            SmsMessage messages[] = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            Log.i("IncomingSmsService", "# SMS Message Components Received: " + messages.length);

            // Message parts are joined per sender before the text is read.
            HashMap<String, QueuedMessage> messageListHash = new HashMap<>();

            for (SmsMessage message : messages) {
                String text = message.getMessageBody();
                String sender = message.getOriginatingAddress();
                Log.i("IncomingSmsService", sender + ": " + text);
                if (messageListHash.containsKey(sender)) {
                    QueuedMessage qMessage = messageListHash.get(sender);
                    qMessage.text += text;
                } else {
                    QueuedMessage qMessage = new QueuedMessage();
                    qMessage.isMms = false;
                    qMessage.sender = sender;
                    qMessage.text = text;
                    messageListHash.put(sender, qMessage);
                }
            }

            Util.recordMilestone(this, "SMS Message Received", null, null, null, null);

            for (String phone : messageListHash.keySet()) {

                // Do we need to send an automatic reply?
                if (preferences.getBoolean("send_automatic_reply", false) &&
                        preferences.getString("automatic_reply", "").length() > 0
                        ) {
                    // No auto reply is sent to this phone's own number.
                    if (!PhoneNumberUtils.compare(phone, this.telephonyManager.getLine1Number())) {
                        if (AddOns.getLicenseState(this) != 2) {
                            Log.i("IncomingSmsService", "Sending automatic reply to incoming SMS text.");

                            // Split long replies into multiple parts.
                            SmsManager smsMgr = SmsManager.getDefault();
                            ArrayList<String> textParts = smsMgr.divideMessage(preferences.getString("automatic_reply", ""));
                            // divideMessage splits the reply into SMS-sized parts. The null sent
                            // and delivery intents mean no result is reported.
                            if (textParts != null && textParts.size() > 0) {
                                smsMgr.sendMultipartTextMessage(
                                        phone, null, textParts,
                                        null, null
                                );
                            }
                        }
                    }
                }

                // A read_automatically value above 0, defaulting to 2, enables reading. Here
                // reading is skipped only while the app is not visible and the user chose to
                // ignore background messages.
                if (preferences.getInt("read_automatically", 2)
                        > 0 &&
                        preferences.getBoolean("ignore_when_in_background", false) &&
                        !UdmActivity.isVisible()
                        ) {

                    // In this case we will not enqueue the message to be processed by the
                    // reader activity. We will just flag it as unread.
                    Log.i("IncomingSmsService", "Not announcing incoming message.  The app is " +
                            "in the background and the user does not want to be disturbed.");
                    Intent it = new Intent("com.quatevio.android.udm.new_unread_message");
                    it.putExtra("app", "sms");
                    this.sendBroadcast(it);
                    continue;
                }

                if (preferences.getInt("read_automatically", 2)
                        > 0) {
                    messageQueue.add(messageListHash.get(phone));
                    startReadingMessage();
                } else {
                    Intent it = new Intent("com.quatevio.android.udm.new_unread_message");
                    it.putExtra("app", "sms");
                    this.sendBroadcast(it);
                }
            }
		}
		
		else if (intent.getAction().equals(Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION)) {
            // The intent is queued before the network is requested. Each download takes the head
            // of the queue, so pushes are handled in arrival order, one at a time.
            pendingIntents.add(intent);
			telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            connectivityManager = 
                    (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Log.v("IncomingSmsService",
                        "WAP_PUSH_RECEIVED_ACTION received. Current network preference: " +
                                connectivityManager.getNetworkPreference());
            }
            else {
                Log.v("IncomingSmsService", "WAP_PUSH_RECEIVED_ACTION received.");
            }
			
            NetworkRequest 				  networkRequest;
            ConnectivityManager.NetworkCallback networkCallback;
			final long requestTime = System.currentTimeMillis();
            
			networkRequest = new NetworkRequest.Builder()
			     .addCapability(NetworkCapabilities.NET_CAPABILITY_MMS)
                 .build();
            
			networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                	// requestTime is captured per WAP push, so this set lets each network request
                	// start at most one download, even if onAvailable() fires again.
                	if (handledRequestTimes.contains(requestTime)) {
                         Log.d("IncomingSmsService", "Ignoring duplicate call to onAvailable().");
                         return;
                	}
                	handledRequestTimes.add(requestTime);
            		Log.v("IncomingSmsService", "ConnectivityManager onAvailable() called.");
                    // A running download moves on to this push when it finishes.
                    if (!claimDownload()) {
                        return;
                    }
                    // Each new network gets a fresh attempt count.
                    downloadAttempts = 0;
                    downloadMmsPdu(network);
                }
			};
            try {
			    connectivityManager.requestNetwork(networkRequest, networkCallback);
			    mmsNetworkCallbacks.add(networkCallback);
            }
            catch (Exception e) {
                Log.e("IncomingSmsService", "Can't call _connectivityManager.requestNetwork.", e);
            }
		}
		
		else if (intent.getAction().equals(NEW_MMS_FROM_DATABASE)) {
		    senderRetryCount = 0;
			handleMmsDatabaseNotification(intent);
		}
		

		return Service.START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}
	
	/**
	 * peek leaves the intent at the head. It is removed only after a successful download or after
	 * the last failed attempt, so the retry reuses the same push. Throws NoSuchElementException
	 * when the queue is empty.
	 */
	private synchronized Intent peekPendingIntent() throws NoSuchElementException {
		return pendingIntents.getFirst();
	}
	
	private synchronized void removePendingIntent() {
		try {
			pendingIntents.removeFirst();
		}
		catch (NoSuchElementException e) {
			// That's OK. The queue may already be empty.
		}
	}
	
	private synchronized boolean claimDownload() {
		if (downloadRunning) {
			return false;
		}
		downloadRunning = true;
		return true;
	}
	
	private synchronized boolean releaseDownloadIfIdle() {
		if (pendingIntents.isEmpty()) {
			downloadRunning = false;
			return true;
		}
		return false;
	}
	
	// Runs on the main thread after the head intent is removed. Downloads the next pending
	// intent, or releases the MMS network requests once the queue is empty.
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void downloadNextPendingIntent(Network network) {
		if (releaseDownloadIfIdle()) {
			for (ConnectivityManager.NetworkCallback callback : mmsNetworkCallbacks) {
				connectivityManager.unregisterNetworkCallback(callback);
			}
			mmsNetworkCallbacks.clear();
		}
		else {
			downloadAttempts = 0;
			downloadMmsPdu(network);
		}
	}
	

	
	// Downloads the next pending MMS message over the given network, reads its
	// sender, recipients, text and audio attachment, and then delivers it.
	// Parsing is done with the com.google.android.mms packages.
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void downloadMmsPdu(final Network network) {
		// fetchMmsPdu runs on Util.UDM_EXECUTOR. onPostExecute runs on the main thread, so
		// delivery, the queue and processedMessageIds are touched there.
		AsyncTask<Void, Void, QueuedMessage> task = 
				new AsyncTask<Void, Void, QueuedMessage>() {

			private QueuedMessage fetchMmsPdu(Void... params) {
				
				// Get top item on the queue.  This should always be the
				// next message to process. If the queue is empty, we'll
				// log a message and exit.
                Intent intent = null;
                try {
                    intent = peekPendingIntent();
                }
                catch (NoSuchElementException e) {
                    Log.v("IncomingSmsService", "fetchMmsPdu() called with an empty Intent queue.");
                    return null;
                }
		        
				// The "data" extra holds the raw WAP push PDU.
				byte[] pushData = intent.getByteArrayExtra("data");
		        PduParser parser = new PduParser(pushData);				
		        GenericPdu pdu = parser.parse();
				if (pdu == null) {
					Log.w("IncomingSmsService", "The PduParser.parse() method returned null for the push data.");
					return null;
				}
				int type = pdu.getMessageType();
				// 130 is the m-notification-ind message type from the MMS encapsulation standard.
				// Only that PDU carries the content location, and the NotificationInd cast below
				// depends on this check, so any other type is dropped here.
				if (type != 130) {
					Log.v("IncomingSmsService", "Ignoring PDU type of " + type);
					return null;
				}

                ConnectivityManager cm = (ConnectivityManager)
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                
				// Download the MMS PDU from the MMSC
				NetworkInfo mmsInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS);
				TransactionSettings settings = new TransactionSettings(IncomingSmsService.this, mmsInfo != null ? mmsInfo.getExtraInfo() : null);
				String mmsUrl;
                try {
                    // The content location is the URL from which the full message is fetched.
                    mmsUrl = new String(((NotificationInd) pdu).getContentLocation(), "UTF-8");
                    Log.v("IncomingSmsService", "Content Location: " + mmsUrl);
                }
                catch (UnsupportedEncodingException e) {
                    Log.wtf("IncomingSmsService", "Can't decode UTF-8 text!");
                    return null;
                }

				// Configure timeouts for the OkHttp client, and send its traffic over
				// the Network object which we passed in as a parameter.
				OkHttpClient.Builder httpClientBuilder =
						new OkHttpClient.Builder()
								.connectTimeout(60, TimeUnit.SECONDS)
								.readTimeout(60, TimeUnit.SECONDS)
								.writeTimeout(60, TimeUnit.SECONDS)
								.socketFactory(network.getSocketFactory());

				// If we have configured a proxy, set it.
				if (settings.isProxySet()) {
					InetSocketAddress proxyAddress = new InetSocketAddress(settings.getProxyAddress(),
							settings.getProxyPort());
					Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyAddress);
					httpClientBuilder.proxy(proxy);
				}
				OkHttpClient httpClient = httpClientBuilder.build();

				// Create and submit the request to the MMSC server.  We do this
                // and then pass the raw bytes to the PduParser class from the
                // Google code.
                Request okHttpRequest = new okhttp3.Request.Builder()
                        .url(mmsUrl)
                        .build();
                byte[] pduBytes = null;
                try {
                    okhttp3.Response response = httpClient .newCall(okHttpRequest).execute();
                    Log.v("IncomingSmsService", "Response Info: " + response.code() + " / " + response.message());
                    pduBytes = response.body().bytes();
                    // An empty body counts as a failure, just like an IOException.
                    if (pduBytes == null || pduBytes.length == 0) {
                        throw new IOException("Zero length response when downloading MMS PDU." +
                                " Response info: " + response.code() + " / " + response.message());
                    }
                } catch (IOException e) {
                    Log.w("IncomingSmsService", "Cannot fetch MMS PDU from server using OkHttp.", e);
                    // The 1 second pause spaces out the single retry in handleFetchedMessage.
                    Util.sleep(1000);
                    return null;
                }
                Log.v("IncomingSmsService", "# PDU bytes received from server: " + pduBytes.length);

                // We now have the raw PDU data. Let's use Google's parser to view it.
                pdu = new PduParser(pduBytes).parse();
                if (pdu == null) {
                    Log.w("IncomingSmsService", "The PduParser.parse() method returned null.");
                    Util.sleep(1000);
                    return null;
                }
                RetrieveConf conf = pdu instanceof RetrieveConf ? (RetrieveConf) pdu : null;
                QueuedMessage newMessage = new QueuedMessage();
                newMessage.isMms = true;

                // Stays empty if the header is missing or cannot be decoded.
                String messageId = "";
                try {
                    byte[] messageIdBytes = conf != null ? conf.getMessageId() : null;
                    if (messageIdBytes != null && messageIdBytes.length > 0) {
                        messageId = new String(messageIdBytes, "UTF-8");
                        Log.v("IncomingSmsService", "Message ID: " + messageId);
                    }
                    else {
                        Log.w("IncomingSmsService", "Unable to read message ID in downloaded MMS message.");
                    }
                }
                catch (UnsupportedEncodingException e) {
                    Log.wtf("IncomingSmsService", "Can't decode UTF-8!", e);
                }
                newMessage.messageId = messageId;

                // Grab the sender.
                EncodedStringValue sender = pdu.getFrom();
                String senderStr = sender.getString();
                Log.i("IncomingSmsService", "From: " + senderStr);
                newMessage.sender = senderStr;

				// We now need to get the set of recipients. A retrieved message carries
				// them in its TO and CC headers. This phone's own number is
				// left out.
                String[] recipients;
                ArrayList<String> recipientList = new ArrayList<>();
                // This phone's number is used to leave the user out of the recipients.
                String phoneNumber = telephonyManager.getLine1Number();
                Log.v("IncomingSmsService", "User's Phone Number: " + phoneNumber);
				EncodedStringValue[][] recipientIds = conf != null ? new EncodedStringValue[][] { conf.getTo(), conf.getCc() } : new EncodedStringValue[0][];
				for (EncodedStringValue[] values : recipientIds) {
					if (values == null) {
						continue;
					}
					
					// We've got a non-null set of recipients. Go through them ...
					for (EncodedStringValue value : values) {
                        String recipient = value.getString();
                        if (PhoneNumberUtils.compare(recipient, phoneNumber)) {
                            Log.i("IncomingSmsService", "To: " + recipient + " (current number)");
                        }
                        else {
                            recipientList.add(recipient);
                            Log.i("IncomingSmsService", "To: " + recipient);
                        }
					}
				}
                // recipients stays null when the only addressee was this phone.
                if (recipientList.size() > 0) {
                    recipients = recipientList.toArray(new String[recipientList.size()]);
                    newMessage.recipients = recipients;
                }

                if (pdu instanceof MultimediaMessagePdu) {
                    MultimediaMessagePdu multimediaPdu = (MultimediaMessagePdu) pdu;

                    // Parse the file attachments and message text
                    PduBody pduBody = multimediaPdu.getBody();
                    if (pduBody != null) {

                        // Parts missing data, type or name are skipped. An exception in one part
                        // is logged and the loop moves on. If several text or audio parts exist,
                        // the last one overwrites the earlier ones.
                        for (int i = 0; i < pduBody.getPartsNum(); ++i) {
                            try {
                                PduPart part = pduBody.getPart(i);
                                if (part == null || part.getData() == null ||
                                        part.getContentType() == null || part.getName() == null) {
                                    Log.d("IncomingSmsService", "Part " + i + " has null data.");
                                    continue;
                                }


                                String contentType = new String(part.getContentType());
                                Log.v("IncomingSmsService", "Part " + i + " Name: " + new String(part.getName()));
                                Log.v("IncomingSmsService", "Part " + i + " Type: " + contentType);
                                // SMIL layout data is only logged, never queued.
                                if (contentType.equals(ContentType.APP_SMIL)) {
                                    Log.i("IncomingSmsService", "SMIL Data: " + new String(part.getData(), "UTF-8"));
                                }
                                if (ContentType.isTextType(contentType)) {
                                    String textContent = new String(part.getData(), "UTF-8");
                                    Log.i("IncomingSmsService", "Text Received: " + textContent);
                                    newMessage.text = textContent;
                                }
                                if (ContentType.isAudioType(contentType)) {
                                    Log.i("IncomingSmsService", "# Audio Bytes: " + part.getData().length);
                                    newMessage.audioMimeType = contentType;
                                    newMessage.audioData = part.getData();
                                }

                            }
                            catch (Exception e) {
                                Log.e("IncomingSmsService", "Got exception when parsing part # " + i, e);
                            }
                        }

                        /* We have now parsed the contents of the message. Wait up to 10
                        seconds for the message to appear in the local MMS database.
                         */
                        if (Util.isValid(newMessage.messageId)) {
                            Log.v("IncomingSmsService", "Waiting for MMS message to appear in database.");
                            for (int i=0; i<10; i++) {
                                Cursor cursor = getContentResolver().query(
                                        Telephony.Mms.CONTENT_URI,
                                        null,
                                        Telephony.Mms.MESSAGE_ID + "=?",
                                        new String[]{newMessage.messageId},
                                        "date desc");
                                if (cursor != null && cursor.moveToFirst()) {
                                    cursor.close();
                                    return newMessage;
                                }
                                if (cursor != null) {
                                    cursor.close();
                                }
                                Util.sleep(1000);
                            }
                            Log.d("IncomingSmsService", "MMS message not found in database after 10 seconds.");
                            return newMessage;
                        }
                        else {
                            return newMessage;
                        }
                    }
                    else {
                        Log.w("IncomingSmsService", "PDU body is null.");
                        return null;
                    }
                }
                else {
                    Log.w("IncomingSmsService", "Received PDU is not a MultimediaMessagePdu. Class Name: " + pdu.getClass().getName());
                    return null;
                }
            }

            @Override
		    protected QueuedMessage doInBackground(Void... params) {
		    	return fetchMmsPdu(params);
		    }

			@Override
			protected void onPostExecute(QueuedMessage result) {
                handleFetchedMessage(result);
			}

            // On success the push intent leaves the queue and the message is delivered once per
            // message ID. A null result covers download failures but also a wrong PDU type or a
            // missing body, and each gets exactly one retry. The first failure sets
            // downloadAttempts to 1 and downloads again. The second sets it to 2 and discards the
            // intent.
            protected void handleFetchedMessage (QueuedMessage newMessage) {
                if (newMessage != null) {
                    removePendingIntent();
                    downloadNextPendingIntent(network);

                    // Do we process the message through the delivery sequence?
                    if (newMessage.messageId != null && processedMessageIds.contains(newMessage.messageId)) {
                        Log.v("IncomingSmsService", "Ignoring downloaded message ID " +
                                newMessage.messageId + ". This was processed previously through " +
                                "a database notification.");
                        return;
                    }
                    if (Util.isValid(newMessage.messageId)) {
                        processedMessageIds.add(newMessage.messageId);
                    }
                    deliverMmsMessage(newMessage);
                }
                else {
                    downloadAttempts++;
                    if (downloadAttempts < 2) {
                        Log.d("IncomingSmsService", "Trying again after attempt #" + downloadAttempts);
                        downloadMmsPdu(network);
                    } else {
                        removePendingIntent();
                        downloadNextPendingIntent(network);
                    }
                }
            }

		}.executeOnExecutor(Util.UDM_EXECUTOR);
	}



	/**
	 * This handles new MMS messages in the local MMS database. If
	 * a new message is present in the database with the given ID,
	 * we will retrieve it and queue it for the SMS reader activity.
	 *
	 */
	private void handleMmsDatabaseNotification(Intent intent) {

		// The database ID of the new message.
		long messageId  = intent.getLongExtra("message_id", 0);

        Log.v("IncomingSmsService", "Received notification from MmsContentObserver that a new message with database ID " +
                messageId + " needs processed.");

        // Check for necessary permissions.  We certainly can't handle
		// incoming messages if we can't read from the database!
		if (!Util.allPermissionsEnabled(this)) {
            Log.d("IncomingSmsService", "User has not given permissions needed to handle message.");
			return;
		}

		String ownNumber      = telephonyManager.getLine1Number();
		// One 1000-byte buffer is reused for every audio part read below.
		byte[] readBuff       = new byte[1000];

        QueuedMessage newMessage = new QueuedMessage();
        newMessage.isMms = true;

		/* Get all necessary info from the message item. */
		Cursor cursor = getContentResolver().query(
		                    Telephony.Mms.CONTENT_URI, null, 
		                    Telephony.Mms._ID + "=?",
		                    new String[]{((Long) messageId).toString()}, 
		                    null);
		try {
			if (cursor == null || !cursor.moveToFirst()) {
				Log.e("IncomingSmsService", "Message ID " + messageId + " not found in MMS database.");
				return;
			}

            // See if we already processed the message through the download method.
            newMessage.messageId = cursor.getString(cursor.getColumnIndex(Telephony.Mms.MESSAGE_ID));
            if (newMessage.messageId != null && newMessage.messageId.length() > 0) {
                if (processedMessageIds.contains(newMessage.messageId)) {
                    Log.v("IncomingSmsService", "Ignoring message ID " +
                            newMessage.messageId + " in database. This was processed previously" +
                            " through downloading.");
                    return;
                }
            }

			// Get the recipients and sender address for the message. MMS can have
			// multiple recipients.
			Uri.Builder builder = Telephony.Mms.CONTENT_URI.buildUpon();
			builder = builder.appendPath(((Long)messageId).toString())
					.appendPath("addr");
			Cursor addrCursor = getContentResolver().query(
                    builder.build(), null,
                    Telephony.Mms.Addr.MSG_ID + "=?",
                    new String[]{((Long)messageId).toString()},
                    null);
            ArrayList<String> recipientList = new ArrayList<>();
			while (addrCursor.moveToNext()) {
				String phone = addrCursor.getString(addrCursor.getColumnIndex("address"));
				int type = addrCursor.getInt(addrCursor.getColumnIndex("type"));
				// A row of type FROM marks the sender. Every other address except this phone's own
				// number counts as a recipient.
				if (type == PduHeaders.FROM) {
                    newMessage.sender = phone;
				}
				else if (!PhoneNumberUtils.compare(phone, ownNumber)) {
                    recipientList.add(phone);
				}
			}
			addrCursor.close();
            if (recipientList.size() > 0) {
                String[] recipients = recipientList.toArray(new String[recipientList.size()]);
                newMessage.recipients = recipients;
            }

			// Get the message body and attachments from the same query.
			Uri.Builder partsBuilder = Telephony.Mms.CONTENT_URI.buildUpon();
			partsBuilder = partsBuilder.appendPath("part");
			Cursor partsCursor = getContentResolver().query(
                    partsBuilder.build(), null,	
                    Telephony.Mms.Part.MSG_ID + "=?",
                    new String[]{((Long)messageId).toString()}, 
                    null);
			while (partsCursor.moveToNext()) {

				String mimeType = partsCursor.getString(partsCursor.getColumnIndex(Telephony.Mms.Part.CONTENT_TYPE));
				if (mimeType.equals("text/plain")) {
					// Read in the message text.
					newMessage.text = partsCursor.getString(partsCursor.getColumnIndex(Telephony.Mms.Part.TEXT));
				}
				else if (mimeType.startsWith("audio/")) {
                    newMessage.audioMimeType = mimeType;

					// Read in the audio attachment.  If we have any problems, we'll just
					// skip the attachment.
					Uri.Builder partUriBuilder = Telephony.Mms.CONTENT_URI.buildUpon();
					partUriBuilder = partUriBuilder.appendPath("part");
					// Points at a single part, CONTENT_URI/part/<part id>, so its data can be
					// streamed.
					partUriBuilder.appendPath(partsCursor.getString(partsCursor.getColumnIndex(Telephony.Mms.Part._ID)));
					Uri partUri = partUriBuilder.build();
					InputStream is = null;
					try {
						is = getContentResolver().openInputStream(partUri);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						int bytesRead;
						// read() returns -1 at end of stream, which ends the copy.
						bytesRead = is.read(readBuff);
						while (bytesRead > -1) {
							baos.write(readBuff, 0, bytesRead);
							bytesRead = is.read(readBuff);
						}
						is.close();
                        newMessage.audioData = baos.toByteArray();
						baos.close();
					}
					catch (IOException e) {
                        // Clearing the mime type keeps the reader from saving partial audio,
                        // because startReadingMessage needs a valid mime type before writing a
                        // file.
                        newMessage.audioMimeType = "";
						Log.w("IncomingSmsService", "Cannot read audio file in MMS: " +
								partUri.toString() + "; " +
								e.getMessage());
					}
					finally {
						if (is != null) {
							try {
								is.close();
							}
							catch (IOException e) {
								// Nothing more can be done here.
							}
						}
					}
				}
			}
			partsCursor.close();


            // The sender may not be in the database yet. Try again a few times.
            if (!Util.isValid(newMessage.sender)) {
                senderRetryCount++;
                if (senderRetryCount < 3) {
                    Log.d("IncomingSmsService", "Could not find sender in MMS in database. Trying again.");
                    GuardTimer timer = new GuardTimer();
                    timer.start(500, new Runnable() {
                        @Override
                        public void run() {
                            handleMmsDatabaseNotification(intent);
                        }
                    });
                }
                else {
                    Log.w("IncomingSmsService", "Could not find sender in MMS in database.");
                }
            }

            else {
                // The sender ID was found. Deliver the message.
                if (newMessage.messageId != null && newMessage.messageId.length() > 0) {
                    processedMessageIds.add(newMessage.messageId);
                }
                deliverMmsMessage(newMessage);
            }
		}
		finally {
			// Closes the main cursor on every return path, including the early returns above.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

    /**
     * Sends an optional MMS auto reply to the sender and every other recipient except this phone,
     * then queues the message for reading or broadcasts it as unread.
     */
    private void deliverMmsMessage(QueuedMessage newMessage) {

        Util.recordMilestone(this, "MMS Message Received", null, null, null, null);

        // See if we need to send an automatic reply.
        if (preferences.getBoolean("send_automatic_reply", false) &&
                preferences.getString("automatic_reply", "").length() > 0
                ) {

            // Build the list of recipients. This is the sender, plus all of the recipients,
            // except for our own phone number.
            String ownNumber = telephonyManager.getLine1Number();
            ArrayList<String> recipientList = new ArrayList<>();
            if (!PhoneNumberUtils.compare(ownNumber, newMessage.sender)) {
                recipientList.add(newMessage.sender);
            }
            if (newMessage.recipients != null) {
                for (String recipient : newMessage.recipients) {
                    if (!PhoneNumberUtils.compare(ownNumber, recipient)) {
                        recipientList.add(recipient);
                    }
                }
            }
            if (recipientList.size() == 0) {
                Log.v("IncomingSmsService", "Not sending an auto reply since there is no one to send to.");
                return;
            }

            if (AddOns.getLicenseState(this) == 2) {
                Log.d("IncomingSmsService", "Not sending an auto reply because the free trial has expired.");
                return;
            }

            Log.i("IncomingSmsService", "Sending automatic reply to incoming MMS message.");
            String[] recipients = recipientList.toArray(new String[recipientList.size()]);

            // The result of sending is only logged.
            MmsSender sender = new MmsSender(this);
            sender.sendMmsMessage(
                    recipients,
                    preferences.getString("automatic_reply", ""),
                    null,
                    new MmsSender.Callback() {
                        @Override
                        public void onSuccess() {
                            Log.v("IncomingSmsService", "MMS message sent successfully.");
                        }

                        @Override
                        public void onNetworkFailure() {
                            Log.d("IncomingSmsService", "MMS sending failed due to network issues.");
                        }

                        @Override
                        public void onMiscFailure() {
                            Log.d("IncomingSmsService", "MMS sending failed due to an unknown issue.");
                        }
                    }
            );
        }

        // See if we need to read the message. We are done here if not.
        if (preferences.getInt("read_automatically", 2)
                > 0 &&
                preferences.getBoolean("ignore_when_in_background", false) &&
                !UdmActivity.isVisible()
                ) {

            // In this case we will not enqueue the message to be processed by the
            // reader activity. We will just flag it as unread.
            Log.i("IncomingSmsService", "Not announcing incoming message.  The app is " +
                    "in the background and the user does not want to be disturbed.");
            Intent it = new Intent("com.quatevio.android.udm.new_unread_message");
            it.putExtra("app", "sms");
            this.sendBroadcast(it);
            return;
        }

        if (preferences.getInt("read_automatically", 2)
                > 0) {
            messageQueue.add(newMessage);
            startReadingMessage();
        } else {
            Intent it = new Intent("com.quatevio.android.udm.new_unread_message");
            it.putExtra("app", "sms");
            this.sendBroadcast(it);
        }
    }

    
    
	
	/**
	 * Launches the reader for the next queued message, unless the reader is
	 * currently busy.
	 */
	private void startReadingMessage() {
        Log.v("IncomingSmsService", "startReadingMessage(). Num items in queue: " +
                messageQueue.size() + "; Is currently waiting: " +
                readerSemaphore.isCurrentlyWaiting());
		if (readerSemaphore.isCurrentlyWaiting()) {
			return;
		}

		// The runnable takes one message. Either it launches the reader, or it releases the
		// semaphore without launching so the queue keeps draining. It then calls this method again
		// after 100 ms. An empty queue releases the semaphore and ends the chain.
		readerSemaphore.acquire(new Runnable() {
			@Override
			public void run() {
                QueuedMessage message;
                try {
                    message = messageQueue.remove();
                }
                catch (NoSuchElementException e) {
                    Log.v("IncomingSmsService", "No more messages left to process.");
                    readerSemaphore.release();
                    return;
                }

                Log.v("IncomingSmsService",
                        "About to launch reader for message from " + message.sender +
                                ": " + message.text);

                // Announce that an interruption is pending.
                Intent it = new Intent("com.quatevio.android.udm.action_interruption_pending");
                IncomingSmsService.this.sendBroadcast(it);

                final Intent readerIntent = new Intent(IncomingSmsService.this, SmsReader.class);
                // NEW_TASK is required to start an activity from a service. SINGLE_TOP with
                // CLEAR_TOP reuses a reader already on top instead of stacking another.
                readerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                readerIntent.putExtra("is_mms", message.isMms);
                readerIntent.putExtra("sender", message.sender);

                // All recipients except for the owner.
                if (Util.isValid(message.recipients)) {
                    readerIntent.putExtra("recipients", message.recipients);
                }

                // Body text and audio attachment.
                if (Util.isValid(message.text)) {
                    readerIntent.putExtra("text", message.text);
                }
                if (message.audioData != null && message.audioData.length > 0 &&
                        Util.isValid(message.audioMimeType)) {
                    String fileName = saveAudioToFile(message);
                    if (Util.isValid(fileName)) {
                        readerIntent.putExtra("audio_file_path", fileName);
                    }
                }

                // Null for SMS, because QueuedMessage never sets messageId.
                readerIntent.putExtra("message_id", message.messageId);

                // A license state of 2 or an unfinished setup drops this message. Releasing here
                // is required, otherwise the semaphore would stay held with no reader to release
                // it.
                if (AddOns.getLicenseState(IncomingSmsService.this) == 2) {
                    Log.i("IncomingSmsService", "Aborting launch of message reader because free trial has expired.");
                    readerSemaphore.release();
                }
                else if (!preferences.getBoolean("has_setup_assistant_been_run", false)) {
                    Log.i("IncomingSmsService", "Aborting launch of message reader because setup assistant has not been completed.");
                    readerSemaphore.release();
                }
                else {
                    // The Handler binds to the current thread's Looper. The reader starts 500 ms
                    // after the interruption-pending broadcast.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {

                            // Launch the reader after a short delay.
                            startActivity(readerIntent);
                        }
                    }, 500);
                }

                // Pause a moment before processing the next message.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
                        startReadingMessage();
					}
				}, 100);
            }
		});
	}
	
	/**
	 * This creates a file with the audio data from a queued message.
	 * 
	 * @param qMessage The queued message.
	 * 
	 * @return Either the absolute file path of the audio file, or null
	 * 		   if an error makes it impossible to build the file.
	 */
	private String saveAudioToFile(QueuedMessage qMessage) {
		File dataDir = this.getExternalFilesDir(null);
		
		// Determine the file extension
		String mimeType = qMessage.audioMimeType;
		String fileExt  = Util.getAudioFileExtension(mimeType);
		if (fileExt == null) {
			Log.w("IncomingSmsService", "Cannot create audio file due to unknown audio mime type: " + mimeType);
			return null;
		}
		
		/* Create the file */
		try {
			// The file name depends only on the extension. Each new audio message overwrites the
			// previous file that has the same extension.
			String path = dataDir.getAbsolutePath() + "/message_audio" + fileExt;
		    FileOutputStream fos = new FileOutputStream(path);
		    try {
		        fos.write(qMessage.audioData);
		    }
		    finally {
		        fos.close();
		    }
		    return path;
		}
		catch (IOException ioException) {
			Log.e("IncomingSmsService", "I/O exception when trying to create audio file.", ioException);
			return null;
		}
	}
	

	
	/**
	 * Balances the registerReceiver call in onCreate().
	 */
	@Override
	public void onDestroy() {
		Log.v("IncomingSmsService", "Service is being destroyed.");
		if (clearQueueReceiver != null) {
			unregisterReceiver(clearQueueReceiver);
		}
		super.onDestroy();
	}
}
