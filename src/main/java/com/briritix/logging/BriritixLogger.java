/*
 * Static registry that hands log records to the listeners registered for each level. The static
 * block gives every level its own empty list, so the lookups never meet a missing entry.
 * hasListeners lets callers skip building a message nobody receives. callListeners builds one
 * record per listener, and throwableToString renders a stack trace as text.
 */
package com.briritix.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands logged messages to the listeners registered for their level.
 */
public class BriritixLogger {
    public interface Listener {
        void log(BriritixLogRecord record);
    }

    private static final Map<BriritixLogRecord.MSGlevel, List<Listener>> listeners = new EnumMap<BriritixLogRecord.MSGlevel, List<Listener>>(BriritixLogRecord.MSGlevel.class);
    static {
        for (BriritixLogRecord.MSGlevel level : BriritixLogRecord.MSGlevel.values()) {
            // Copy-on-write lists let a listener be added while another thread iterates in
            // callListeners, which then walks the older snapshot.
            listeners.put(level, new CopyOnWriteArrayList<Listener>());
        }
    }

    public static void addListener(BriritixLogRecord.MSGlevel level, Listener listener) {
        // Duplicates are not detected, so a listener added twice receives every record twice.
        listeners.get(level).add(listener);
    }

    public static boolean hasListeners(BriritixLogRecord.MSGlevel level) {
        return !listeners.get(level).isEmpty();
    }

    public static void callListeners(BriritixLogRecord.MSGlevel level, String facility, String text, MsgIdTableElement message, Date timestamp, String[] args, Throwable exception) {
        for (Listener listener : listeners.get(level)) {
            // Each listener gets its own record, but all records share the same args array
            // reference.
            listener.log(new BriritixLogRecord(level, facility, text, message, timestamp, args, exception));
        }
    }

    public static String throwableToString(Throwable exception) {
        if (exception == null) {
            // Null gives an empty string so callers can concatenate the result directly.
            return "";
        }
        StringWriter s = new StringWriter();
        exception.printStackTrace(new PrintWriter(s));
        return s.toString();
    }
}
