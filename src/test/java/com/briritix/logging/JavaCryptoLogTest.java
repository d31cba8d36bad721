/*
 * Tests that a JavaCryptoLog message logged after MessageFacility is initialized reaches standard
 * error, formatted with its code and arguments, and reaches BriritixLogger listeners registered at
 * warning. A trace message below the configured level stays off standard error and is reported as
 * not loggable.
 */
package com.briritix.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class JavaCryptoLogTest {
    @Test
    public void loggedMessageReachesTheFacilityAndTheListeners() {
        List<BriritixLogRecord> records = new ArrayList<BriritixLogRecord>();
        BriritixLogger.addListener(BriritixLogRecord.MSGlevel.warning, records::add);
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Standard error is swapped for a buffer and restored in finally, so the logged text can
        // be inspected.
        System.setErr(new PrintStream(out, true));
        try {
            MessageFacility.initializeLogging("test", "dualogging.xml");
            // The null second argument shows up as an empty entry in the bracketed argument list.
            JavaCryptoLog.X509Factory_warning("reading", null);
            JavaCryptoLog.java_trace("below the configured level");
        } finally {
            System.setErr(err);
        }
        assertTrue(out.toString(), out.toString().contains("0x803C0066 [reading, ]"));
        assertTrue(!out.toString().contains("below the configured level"));
        assertEquals(1, records.size());
        // The listener receives the message text with its argument filled in, not the coded form.
        assertEquals("reading failed ", records.get(0).getMessage());
        assertEquals(102, records.get(0).message.number);
        assertTrue(JavaCryptoLog.X509Factory_warning_isLoggable());
        assertTrue(!JavaCryptoLog.java_trace_isLoggable());
    }

    @Test
    public void fatalMessageComesBackFormatted() {
        // The fatal message is returned rather than thrown here, so its formatted text can be
        // read.
        assertEquals("Attempted getSubject with no X509Certificate", JavaCryptoLog.no_x509_object("getSubject").getMessage());
        // %1 and %2 take the first and second arguments wherever they appear; %3 has no argument
        // and stays as written.
        assertEquals("b a %3", BriritixLogRecord.formatMessage("%2 %1 %3", new String[] { "a", "b" }));
    }
}
