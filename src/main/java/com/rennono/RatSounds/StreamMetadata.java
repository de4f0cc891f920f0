/*
 * Parses a stream server's status page into a StreamMetadata. parse finds the first body element
 * and splits its text into six integer fields and a title. On any mismatch it falls back to the
 * shared empty() instance, so a bad or null page never throws.
 */
package com.rennono.RatSounds;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A live stream server's status: the body of its /7.html page is one line
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();
    /**
     * Non-greedy with DOTALL: it takes the first body even when the body spans lines, ignoring
     * letter case and any attributes on the tag.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    /**
     * Starts as an empty string, so an instance that was never parsed, EMPTY included, reads as
     * having no title.
     */
    String songTitle = "";

    String getSongTitle() {
        return this.songTitle != null ? this.songTitle : "";
    }

    /** One shared instance; callers compare with it by reference. */
    static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * The status in a /7.html page, or empty() when the page holds no body with six numbers and a
     * title. The title may contain commas.
     */
    static StreamMetadata parse(String page) {
        if (page == null) {
            return EMPTY;
        }
        Matcher matcher = BODY.matcher(page);
        if (!matcher.find()) {
            return EMPTY;
        }
        // A limit of 7 leaves every comma after the sixth in the title, so "3,1,10,100,5,128,Tom,
        // Dick" gives the title "Tom, Dick". Only the whole body is trimmed, so "...,128, Song"
        // keeps the leading space in " Song".
        String[] fields = matcher.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            // The second field is the status, not the first; the class comment gives the order.
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        metadata.songTitle = fields[6];
        return metadata;
    }
}
