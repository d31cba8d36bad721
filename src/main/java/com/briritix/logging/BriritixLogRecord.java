package com.briritix.logging;

import java.util.Date;

/**
 * A logged message as the listeners of BriritixLogger receive it.
 */
public class BriritixLogRecord {
    public enum MSGlevel { fatal, error, warning, information, detail }

    public final MSGlevel level;
    public final String facility;
    public final String text;
    public final MsgIdTableElement message;
    public final Date timestamp;
    public final String[] arguments;
    public final Throwable exception;

    public BriritixLogRecord(MSGlevel level, String facility, String text, MsgIdTableElement message, Date timestamp, String[] arguments, Throwable exception) {
        this.level = level;
        this.facility = facility;
        this.text = text;
        this.message = message;
        this.timestamp = timestamp;
        this.arguments = arguments;
        this.exception = exception;
    }

    /**
     * The text with %1, %2 … filled from the arguments.
     */
    public String getMessage() {
        return formatMessage(text, arguments);
    }

    /**
     * Fills %1, %2 … in the text with the arguments, the highest number first so that %1 does
     * not eat the start of %10.
     */
    public static String formatMessage(String text, String[] args) {
        for (int i = args.length; i >= 1; i--) {
            text = text.replace("%" + i, String.valueOf(args[i - 1]));
        }
        return text;
    }
}
