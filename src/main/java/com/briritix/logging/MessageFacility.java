package com.briritix.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Writes logged messages by their id: the top nibble of an id is its level (0x4 detail, 0x5
 * information, 0x8 warning, 0xC error, 0xD fatal), and messages at or above the configured level
 * are written.
 */
public class MessageFacility {
    private static String application = "briritix";
    private static int threshold = 0x8;
    private static PrintStream out = System.err;

    private static int levelOf(BriritixLogRecord.MSGlevel level) {
        switch (level) {
        case fatal: return 0xD;
        case error: return 0xC;
        case warning: return 0x8;
        case information: return 0x5;
        default: return 0x4;
        }
    }

    /**
     * Reads the configuration, a file or else a class path resource of that name:
     * {@code <logging level="warning" file="..."/>}, where the level is a MSGlevel name and the
     * file, when given, takes the messages instead of standard error.
     */
    public static synchronized void initializeLogging(String app, String configFile) {
        application = app;
        try (InputStream in = new File(configFile).isFile() ? new FileInputStream(configFile) : MessageFacility.class.getResourceAsStream("/" + configFile)) {
            Element config = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            threshold = levelOf(BriritixLogRecord.MSGlevel.valueOf(config.getAttribute("level")));
            String file = config.getAttribute("file");
            out = file.isEmpty() ? System.err : new PrintStream(new FileOutputStream(file, true), true);
        } catch (Exception e) {
            System.err.println("Unable to read the logging configuration " + configFile + ": " + e);
        }
    }

    public static boolean isLogging(int id) {
        return (id >>> 28) >= threshold;
    }

    public static synchronized void log(int id, String[] args) {
        if (isLogging(id)) {
            out.println(new Date() + " " + application + " " + String.format("0x%08X", id) + " " + Arrays.toString(args));
        }
    }
}
