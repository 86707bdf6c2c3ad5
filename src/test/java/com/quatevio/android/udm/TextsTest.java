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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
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
            return ContentUris.withAppendedId(uri, db.insert(table, null, values));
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

    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        host.log = true;
        contact(7, "Bob Stone", "5551234");
        android.os.Bundle bb = new android.os.Bundle();
        System.out.println("PARSE " + SpeechParser.getSpeechParser(host.app).parseCommand(bb, new java.util.ArrayList<>(List.of("text Bob"))) + bb);
        sms("5551234", "Running late");
        host.say("reply");
        host.say("on my way");
        host.say("send");
        System.out.println("SENT " + sent().getLastSentMultipartTextMessageParams().getParts());
        for (android.app.PendingIntent p : sent().getLastSentMultipartTextMessageParams().getSentIntents()) p.send(Activity.RESULT_OK);
        host.settle();
        host.tap("Voice Command");
        System.out.println("REC " + org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        host.say("text Bob");

        host.say("see you soon");
        host.say("add text");
        host.say("at six");
        host.say("send");
        System.out.println("SENT " + sent().getLastSentMultipartTextMessageParams());
        insert(Telephony.Sms.CONTENT_URI, "type", 1, "date", 1000, "address", "5551234", "body", "first one", "person", 0);
        insert(Telephony.Sms.CONTENT_URI, "type", 1, "date", 2000, "address", "5559999", "body", "second one", "person", 0);
        host.tap("Voice Command");
        host.say("read my text messages");
        host.say("next");
        host.say("previous");
        host.say("reply");
        host.say("cancel");
        System.out.print(host.screen());
    }
}
