package com.quatevio.android.udm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.google.android.mms.pdu_alt.SendReq;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TextsTest {
    AndroidHost host;

    /** The phone's providers (contacts, SMS, MMS): rows the test inserts, one table per last path word. */
    public static class Rows extends ContentProvider {
        final SQLiteDatabase db = SQLiteDatabase.create(null);
        static String table(Uri uri) {
            List<String> path = uri.getPathSegments();
            for (int i = path.size() - 1; i >= 0; i--) if (!path.get(i).matches("\\d+")) return path.get(i);
            return uri.getAuthority();
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            try {
                return db.query(table(uri), columns, where, args, null, null, order);
            } catch (SQLiteException e) {
                return new MatrixCursor(columns == null ? new String[0] : columns);
            }
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            String table = table(uri);
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY)");
            for (String column : values.keySet()) {
                try { db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + (values.get(column) instanceof Long ? " NUMERIC" : "")); } catch (SQLiteException e) { }
            }
            Uri row = ContentUris.withAppendedId(uri, db.insert(table, null, values));
            getContext().getContentResolver().notifyChange(row, null);
            return row;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        for (String authority : new String[] {"com.android.contacts", "sms", "mms"}) {
            Robolectric.buildContentProvider(Rows.class).create(authority);
        }
        host = new AndroidHost();
        host.smsService();
        host.grantAll();
        host.useAndroidRecognizer();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean("has_setup_assistant_been_run", true).putBoolean("include_audio_file", false).commit();
        host.launch();
    }

    void insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Number) values.put((String) pairs[i], ((Number) pairs[i + 1]).longValue());
            else values.put((String) pairs[i], (String) pairs[i + 1]);
        }
        host.app.getContentResolver().insert(uri, values);
    }

    void contact(long id, String name, String phone) {
        insert(ContactsContract.Contacts.CONTENT_URI, "_id", id, "lookup", "k" + id, "display_name", name, "photo_uri", "");
        insert(ContactsContract.Data.CONTENT_URI, "contact_id", id, "mimetype", "vnd.android.cursor.item/phone_v2",
                "data2", 2, "data1", phone);
    }

    /** A GSM SMS-DELIVER PDU from this number with this text (UCS-2). */
    static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0); out.write(4); out.write(from.length()); out.write(0x81);
        String d = from.length() % 2 == 1 ? from + "F" : from;
        for (int i = 0; i < d.length(); i += 2) out.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
        out.write(0); out.write(8);
        out.writeBytes(new byte[] {0x62, 0x21, 0x71, (byte) 0x81, 0, 0, 0});
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        out.write(body.length); out.writeBytes(body);
        return out.toByteArray();
    }

    void sms(String from, String text) throws InterruptedException {
        host.app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu(from, text)}).putExtra("format", "3gpp"));
        wait(SmsReader.class);
    }

    /** Lets app time pass until this screen is in front (the reader waits for its turn). */
    void wait(Class<?> screen) throws InterruptedException {
        for (int i = 0; i < 50 && !screen.isInstance(host.settle()); i++) Thread.sleep(100);
    }

    ShadowSmsManager sent() {
        return shadowOf(SmsManager.getDefault());
    }

    void spoke(String... texts) {
        for (String text : texts) assertTrue(text + " in " + host.spoken(), host.spoken().contains(text));
    }

    /** What the phone sent last as SMS: number and parts; its sent results are reported as given. */
    List<String> sentTo(String number, int result) throws Exception {
        ShadowSmsManager.TextMultipartParams params = sent().getLastSentMultipartTextMessageParams();
        assertEquals(number, params.getDestinationAddress());
        sent().clearLastSentMultipartTextMessageParams();
        for (android.app.PendingIntent intent : params.getSentIntents()) intent.send(result);
        host.settle();
        return params.getParts();
    }

    @Test
    public void incomingSmsIsReadAndTheNextWaitsItsTurn() throws Exception {
        sms("5551234", "Running late");
        sms("5559876", "Call me");
        spoke("New message from 5 5 5 1 2 3 4.", "Running late", "Say read again, reply, or cancel.");
        host.say("read again");
        assertEquals(2, java.util.Collections.frequency(host.spoken(), "Running late"));
        host.say("cancel");
        wait(SmsReader.class);
        spoke("New message from 5 5 5 9 8 7 6.", "Call me");
    }

    @Test
    public void replyFromReaderIsSentWithSignature() throws Exception {
        sms("5551234", "Running late");
        host.say("reply");
        spoke("Please say your message to 5551234.");
        host.say("on my way");
        spoke("On my way.", "Say send, retry, add text, or cancel.");
        host.say("send");
        assertEquals(List.of("On my way. (Sent while driving)"), sentTo("5551234", Activity.RESULT_OK));
        assertTrue(host.front.get() instanceof MainActivity);
    }

    @Test
    public void newTextByCommandToContact() throws Exception {
        contact(7, "Bob Stone", "5551234");
        host.tap("Voice Command");
        host.say("text Bob");
        spoke("Please say your message to Bob Stone.");
        host.say("see you soon");
        host.say("add text");
        host.say("at six");
        host.say("send");
        assertEquals(List.of("See you soon. At six. (Sent while driving)"), sentTo("5551234", Activity.RESULT_OK));
    }

    @Test
    public void composerMenuRetriesAndSendResults() throws Exception {
        contact(7, "Bob Stone", "5551234");
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("include_signature", false).commit();
        host.tap("Voice Command");
        host.say("text Bob");
        host.say("wrong words");
        host.say("retry");
        String longText = "this is a long message " + "that goes on and on ".repeat(10);
        host.say(longText);
        host.say("send");
        List<String> parts = sentTo("5551234", SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertTrue(parts.size() > 1);
        assertFalse(String.join("", parts).contains("wrong"));
        assertEquals(parts, sentTo("5551234", SmsManager.RESULT_ERROR_RADIO_OFF));
        spoke(host.app.getString(R.string.sms_error_radio_off));
    }

    @Test
    public void automaticReplyOnlyDuringTrial() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("send_automatic_reply", true)
                .putString("automatic_reply", "Driving now").commit();
        sms("5551234", "Running late");
        assertEquals(List.of("Driving now"), sent().getLastSentMultipartTextMessageParams().getParts());
        host.say("cancel");
        sent().clearLastSentMultipartTextMessageParams();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putLong("install_date", System.currentTimeMillis() - 30L * 86400000).commit();
        host.app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu("5559876", "Call me")}).putExtra("format", "3gpp"));
        host.settle();
        assertNull(sent().getLastSentMultipartTextMessageParams());
    }

    /** One delivery from two senders while the app is in the background: each is answered and flagged unread. */
    @Test
    public void backgroundDeliveryFromTwoSendersAnswersEach() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("send_automatic_reply", true)
                .putString("automatic_reply", "Driving now").putBoolean("ignore_when_in_background", true).commit();
        host.comeBack(() -> {
            host.app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("format", "3gpp")
                    .putExtra("pdus", new Object[] {pdu("5551234", "Running late"), pdu("5559876", "Call me")}));
            host.settle();
        });
        assertEquals(2, shadowOf(host.app).getBroadcastIntents().stream()
                .filter(i -> "com.quatevio.android.udm.new_unread_message".equals(i.getAction())).count());
    }

    // A group MMS from 5551234 to this phone and 5557777 lands in the database and is picked up.
    private void groupMms() throws Exception {
        insert(Telephony.Mms.CONTENT_URI, "_id", 5, "m_id", "m5", "msg_box", 1, "date", 3000);
        insert(Uri.parse("content://mms/5/addr"), "msg_id", 5, "address", "5551234", "type", 137);
        insert(Uri.parse("content://mms/5/addr"), "msg_id", 5, "address", "5557777", "type", 151);
        insert(Uri.parse("content://mms/part"), "mid", 5, "ct", "text/plain", "text", "Group hello");
        wait(SmsReader.class);
    }

    @Test
    public void incomingMmsFromDatabaseIsRead() throws Exception {
        groupMms();
        spoke("New message from 5 5 5 1 2 3 4 to 5 5 5 7 7 7 7.", "Group hello");
    }

    @Test
    public void replyToGroupGoesAsMms() throws Exception {
        groupMms();
        host.say("reply");
        host.say("see you all");
        SendReq req = sentMms();
        assertEquals("5551234 5557777", req.getTo()[0].getString() + " " + req.getTo()[1].getString());
        assertEquals("See you all. (Sent while driving)", new String(req.getBody().getPart(0).getData()));
        // the PDU waits in the app's own storage, where other apps can't read or change it
        try (java.util.stream.Stream<java.nio.file.Path> shared = java.nio.file.Files.walk(
                android.os.Environment.getExternalStorageDirectory().toPath())) {
            assertTrue(shared.filter(java.nio.file.Files::isRegularFile).noneMatch(f -> f.endsWith("MMS PDU Data.dat")));
        }
        mms.mmsSent.send(Activity.RESULT_OK);
        wait(MainActivity.class);
        assertTrue(host.front.get() instanceof MainActivity);
    }

    AndroidHost.Sms mms;

    /** The user says send; the MMS the phone then sent, parsed back. */
    SendReq sentMms() throws Exception {
        host.say("send");
        mms = org.robolectric.shadow.api.Shadow.extract(SmsManager.getDefault());
        for (int i = 0; i < 50 && mms.mms == null; i++) { Thread.sleep(100); host.settle(); }
        return (SendReq) new com.google.android.mms.pdu_alt.PduParser(mms.mms, true).parse();
    }

    @Test
    public void voiceMessageGoesAsMp3() throws Exception {
        sms("5551234", "Running late");
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("include_audio_file", true).commit();
        server.Wit.hear("see you soon");
        host.voiceAtMicrophone(300);
        host.say("reply");
        for (int i = 0; i < 100 && !host.spoken().contains("See you soon."); i++) { Thread.sleep(50); host.settle(); }
        SendReq req = sentMms();
        assertEquals("5551234", req.getTo()[0].getString());
        assertEquals("audio/mpeg", new String(req.getBody().getPart(1).getContentType()));
        byte[] mp3 = req.getBody().getPart(1).getData();
        assertTrue(mp3.length > 100 && (mp3[0] & 0xff) == 0xff && (mp3[1] & 0xe0) == 0xe0);
    }

    @Test
    public void reviewNewestFirst() throws Exception {
        insert(Telephony.Sms.CONTENT_URI, "type", 1, "date", 1000, "address", "5551234", "body", "first one", "person", 0);
        insert(Telephony.Sms.CONTENT_URI, "type", 1, "date", 2000, "address", "5559999", "body", "second one", "person", 0);
        host.tap("Voice Command");
        host.say("read my text messages");
        spoke("Most recent message, from 5 5 5 9 9 9 9, over 30 days ago.", "second one");
        host.say("next");
        spoke(host.app.getString(R.string.on_last_message));
        host.say("previous");
        spoke("Previous message, from 5 5 5 1 2 3 4, over 30 days ago.", "first one");
        host.say("reply");
        spoke("Please say your message to 5551234.");
    }

    @Test
    public void reviewWithoutMessages() throws Exception {
        host.tap("Voice Command");
        host.say("read my text messages");
        wait(MainActivity.class);
        spoke("You have no messages.");
    }
}
