package com.miui.milk.source.sms;

import android.net.Uri;

/**
 * Column names and content URI for the bookmark table under the "bookmark" authority.
 */
public class SmsBookmark {
    /** The MIME type for a content: collection of sms bookmarks. */
    public static final String CONTENT_TYPE =
        "vnd.android.cursor.dir/smsbookmark";

    /** The MIME type for a content: item. */
    public static final String CONTENT_ITEM_TYPE =
        "vnd.android.cursor.item/smsbookmark";

    /** The content: style URL for this table. */
    public static final Uri CONTENT_URI = Uri.parse("content://bookmark/" + SmsBookmark.TB_NAME);

    /** Table name. */
    public static final String TB_NAME = "smsbookmark";

    /**
     * Identifier
     * <P>Type: INTEGER (int)</P>
     */
    public static final String ID = "_id";


    public static final String FROM_NAME = "from_name";

    public static final String FROM_ADDR = "from_address";

    /**
     * Subject
     *
     * <p>Type: TEXT</p>
     */
    public static final String SUBJECT = "subject";

    /**
     * BODY
     *
     * <p>Type: TEXT</p>
     */
    public static final String BODY = "body";

    /**
     * The bookmark date
     * <P>Type: INTEGER (long)</P>
     */
    public static final String BOOKMARK_DATE = "date";

    /**
     * Read into the message's forward field, and written back from it.
     */
    public static final String FORWARD_COUNT = "forward_count";

    /**
     * Status
     *
     * <p>Type: INTEGER</p>
     */
    public static final String STATUS = "status";

}
