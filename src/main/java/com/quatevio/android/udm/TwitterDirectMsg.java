/*
 * Holds one Twitter direct message as a set of final fields, filled either by the constructor or
 * by Gson from the JSON keys named in each SerializedName annotation. The composers' send
 * callbacks receive it as their result type.
 */
package com.quatevio.android.udm;

import com.google.gson.annotations.SerializedName;
import com.twitter.sdk.android.core.models.TweetEntities;
import com.twitter.sdk.android.core.models.User;

/**
 * This class defines the Twitter direct message data structure.
 */
public class TwitterDirectMsg {
    @SerializedName("created_at")
    public final String createdAt;
    @SerializedName("entities")
    public final TweetEntities entities;
    /**
     * The message id is kept both as a number and, in idStr, as the string form sent under id_str.
     */
    @SerializedName("id")
    public final long id;
    @SerializedName("id_str")
    public final String idStr;
    @SerializedName("recipient")
    public final User recipient;
    @SerializedName("recipient_id")
    public final long recipientID;
    @SerializedName("recipient_screen_name")
    public final String recipientScreenName;
    @SerializedName("sender")
    public final User sender;
    @SerializedName("sender_id")
    public final long senderID;
    @SerializedName("sender_screen_name")
    public final String senderScreenName;
    /**
     * When reading JSON, the body comes from the "text" key, or from "full_text" when that key is
     * used instead. Gson always writes it back under "text".
     */
    @SerializedName(value = "text", alternate = "full_text")
    public final String text;

    /**
     * Copies each argument into the field of the same name without checks, so null strings, null
     * users and zero ids are stored exactly as given.
     */
    public TwitterDirectMsg(String createdAt, TweetEntities entities, long id, String idStr, User recipient, long recipientID, String recipientScreenName, User sender, long senderID, String senderScreenName, String text) {
        this.createdAt = createdAt;
        this.entities = entities;
        this.id = id;
        this.idStr = idStr;
        this.recipient = recipient;
        this.recipientID = recipientID;
        this.recipientScreenName = recipientScreenName;
        this.sender = sender;
        this.senderID = senderID;
        this.senderScreenName = senderScreenName;
        this.text = text;
    }
}
