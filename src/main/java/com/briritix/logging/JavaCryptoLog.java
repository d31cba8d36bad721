/*
 * Reports crypto, certificate and PKCS12 failures to two logging sinks, and lets callers first ask
 * whether either sink would accept a message. Each logging method takes its timestamp on entry and
 * copies its arguments into a string array. It passes the numeric id and that array to
 * MessageFacility, then passes the same array, a level, the template and the table entry to the
 * BriritixLogger listeners. When a message carries a Throwable, its rendered text reaches only
 * MessageFacility; listeners get an empty slot plus the Throwable object. Two fatal messages
 * return, rather than throw, a RuntimeException holding the formatted text.
 */
package com.briritix.logging;

import java.util.Date;

/**
 * Static entry points for the javacryptomsg facility. Each message has an id constant, a template
 * using %1/%2 placeholders, a logging method and an isLoggable check. Every call goes first to
 * MessageFacility by numeric id, then to BriritixLogger listeners with the template, table entry and
 * raw arguments.
 */
public class JavaCryptoLog {
    /**
     * Holds one entry per message, in the exact order the logging methods index them as
     * messages[0] through messages[11]. Inserting or reordering an entry shifts every later index
     * and ties a method to the wrong entry. In each entry the trailing number equals the low 16
     * bits of the id, so 0xC03C0065 pairs with 101 and 0x403C0001 with 1.
     */
    static MsgIdTableElement[] messages = { 
           new MsgIdTableElement("jni_exception", 0x403C0001, 1), 
           new MsgIdTableElement("prohibited_method_called", 0xC03C0002, 2), 
           new MsgIdTableElement("no_X509Factory", 0xC03C0065, 101), 
           new MsgIdTableElement("X509Factory_warning", 0x803C0066, 102), 
           new MsgIdTableElement("X509_Exception", 0x503C0067, 103), 
           new MsgIdTableElement("CryptoException", 0x503C0068, 104), 
           new MsgIdTableElement("java_trace", 0x403C0069, 105), 
           new MsgIdTableElement("no_x509_object", 0xD03C006A, 106), 
           new MsgIdTableElement("pkcs12_error", 0x503C006B, 107), 
           new MsgIdTableElement("no_pkcs12_provider", 0xC03C006C, 108), 
           new MsgIdTableElement("no_such_provider", 0xD03C006D, 109), 
           new MsgIdTableElement("SubjectAltNamesException", 0x503C006E, 110)
    };

    public static final int MSG_javacryptomsg_jni_exception = 0x403C0001;
    protected static final java.lang.String jni_exception_text = "C++ CryptoException(%1) was thrown";
    public static void jni_exception(String arg1){
        // This message takes only a string, so listeners always receive a null Throwable.
        Throwable exception = null;
        Date timestamp = new Date();
        String arguments[] = new String[1];
        // Concatenating with an empty string turns a null argument into the text "null" rather
        // than failing, so the array never holds a null here.
        arguments[0] = "" + arg1;
        // MessageFacility is called before the listeners, and both see the timestamp taken at
        // entry.
        MessageFacility.log( MSG_javacryptomsg_jni_exception, arguments);
        BriritixLogger.callListeners(BriritixLogRecord.MSGlevel.detail, facilityName,
            JavaCryptoLog.jni_exception_text, messages[0], timestamp, arguments, exception);
    }
    
    /**
     * True when either sink would accept the message: MessageFacility is enabled for this id, or a
     * listener exists at the detail level that jni_exception uses. Callers can test this before
     * building a costly argument.
     */
    public static boolean jni_exception_isLoggable(){
        return MessageFacility.isLogging(MSG_javacryptomsg_jni_exception) || BriritixLogger.hasListeners(BriritixLogRecord.MSGlevel.detail);
    }
    public static final int MSG_javacryptomsg_prohibited_method_called = 0xC03C0002;
    protected static final java.lang.String prohibited_method_called_text = "An illegal call was made to %1";
    /**
     * Reported at error level, the same level its isLoggable check tests; change both together.
     */
    public static void prohibited_method_called(String arg1){
        Throwable exception = null;
        Date timestamp = new Date();
        String arguments[] = new String[1];
        arguments[0] = "" + arg1;
        MessageFacility.log( MSG_javacryptomsg_prohibited_method_called, arguments);
        BriritixLogger.callListeners(BriritixLogRecord.MSGlevel.error, facilityName,
            JavaCryptoLog.prohibited_method_called_text, messages[1], timestamp, arguments, exception);
    }
    
    public static boolean prohibited_method_called_isLoggable(){
        return MessageFacility.isLogging(MSG_javacryptomsg_prohibited_method_called) || BriritixLogger.hasListeners(BriritixLogRecord.MSGlevel.error);
    }
    public static final int MSG_javacryptomsg_no_X509Factory = 0xC03C0065;
    protected static final java.lang.String no_X509Factory_text = "No X.509 Certificate Factory available %1";
    public static void no_X509Factory(Throwable exception){
        Date timestamp = new Date();
        String[] arguments = new String[1];
        // The Throwable is rendered to text only when MessageFacility is logging this id, which
        // avoids the conversion otherwise. When it is not logging, %1 is filled with an empty
        // string.
        arguments[0] = MessageFacility.isLogging(MSG_javacryptomsg_no_X509Factory) ? BriritixLogger.throwableToString(exception) : "";
        MessageFacility.log( MSG_javacryptomsg_no_X509Factory,arguments);
        // Blanked after MessageFacility.log returns, so listeners see an empty %1 and must read
        // the failure from the Throwable passed alongside.
        arguments[0] = "";
        BriritixLogger.callListeners(BriritixLogRecord.MSGlevel.error, facilityName,
            JavaCryptoLog.no_X509Factory_text, messages[2], timestamp, arguments, exception);
    }
    public static void no_X509Factory(){
        // Passes a null Throwable, so listeners receive null as the exception.
        no_X509Factory(null);
    }
    public static boolean no_X509Factory_isLoggable(){
        return MessageFacility.isLogging(MSG_javacryptomsg_no_X509Factory) || BriritixLogger.hasListeners(BriritixLogRecord.MSGlevel.error);
    }
    public static final int MSG_javacryptomsg_X509Factory_warning = 0x803C0066;
    /**
     * %1 is the caller's string and %2 is the rendered Throwable; only MessageFacility ever sees
     * %2 filled in.
     */
    protected static final java.lang.String X509Factory_warning_text = "%1 failed %2";
    public static void X509Factory_warning(String arg1, Throwable exception){
        Date timestamp = new Date();
        String arguments[] = new String[2];
        arguments[0] = "" + arg1;
        // Same rule as no_X509Factory, shifted to slot 1 because slot 0 carries the caller's
        // string.
        arguments[1] = MessageFacility.isLogging(MSG_javacryptomsg_X509Factory_warning) ? BriritixLogger.throwableToString(exception) : "";
        MessageFacility.log( MSG_javacryptomsg_X509Factory_warning, arguments);
        // Only the Throwable slot is cleared for listeners; the caller's string in slot 0 reaches
        // both sinks unchanged.
        arguments[1] = "";
        BriritixLogger.callListeners(BriritixLogRecord.MSGlevel.warning, facilityName,
            JavaCryptoLog.X509Factory_warning_text, messages[3], timestamp, arguments, exception);
    }
    
    public static void X509Factory_warning(String arg1) {
        X509Factory_warning(arg1,null);
    }
    
    public static boolean X509Factory_warning_isLoggable(){
        return MessageFacility.isLogging(MSG_javacryptomsg_X509Factory_warning) || BriritixLogger.hasListeners(BriritixLogRecord.MSGlevel.warning);
    }
    public static final int MSG_javacryptomsg_X509_Exception = 0x503C0067;
    protected static final java.lang.String X509_Exception_text = "%1 failed with %2";
    public static void X509_Exception(String arg1, Throwable exception){
        Date timestamp = new Date();
        String arguments[] = new String[2];
        arguments[0] = "" + arg1;
        arguments[1] = MessageFacility.isLogging(MSG_javacryptomsg_X509_Exception) ? BriritixLogger.throwableToString(exception) : "";
        MessageFacility.log( MSG_javacryptomsg_X509_Exception, arguments);
        arguments[1] = "";
        // Reported at information level even though it describes a failure.
        // X509_Exception_isLoggable tests that same level, so the two must change together.
        BriritixLogger.callListeners(BriritixLogRecord.MSGlevel.information, facilityName,
            JavaCryptoLog.X509_Exception_text, messages[4], timestamp, arguments, exception);
    }
    
    public static void X509_Exception(String arg1) {
        X509_Exception(arg1,null);
    }
    
    public static boolean X509_Exception_isLoggable(){
        return MessageFacility.isLogging(MSG_javacryptomsg_X509_Exception) || BriritixLogger.hasListeners(BriritixLogRecord.MSGlevel.information);
    }
    public static final int MSG_javacryptomsg_CryptoException = 0x503C0068;
    /**
     * Shares its template with X509_Exception and SubjectAltNamesException; only the id and table
     * entry tell these messages apart.
     */
    protected static final java.lang.String CryptoException_text = "%1 failed with %2";
    public static void CryptoException(String arg1, Throwable exception){
        Date timestamp = new Date();
        String arguments[] = new String[2];
        arguments[0] = "" + arg1;
        arguments[1] = MessageFacility.isLogging(MSG_javacryptomsg_CryptoException) ? BriritixLogger.throwableToString(exception) : "";
        MessageFacility.log( MSG_javacryptomsg_CryptoException, arguments);
        arguments[1] = "";
        BriritixLogger.callListeners(BriritixLogRecord.MSGlevel.information, facilityName,
            JavaCryptoLog.CryptoException_text, messages[5], timestamp, arguments, exception);
    }
    public static void CryptoException(String arg1 ) {
        CryptoException(arg1,null);
    }
    public static boolean CryptoException_isLoggable(){
        return MessageFacility.isLogging(MSG_javacryptomsg_CryptoException) || BriritixLogger.hasListeners(BriritixLogRecord.MSGlevel.information);
    }
    public static final int MSG_javacryptomsg_java_trace = 0x403C0069;
    /**
     * The template is a bare %1, so the caller's text is logged as given.
     */
    protected static final java.lang.String java_trace_text = "%1";
    public static void java_trace(String arg1 ){
        Throwable exception = null;
        Date timestamp = new Date();
        String arguments[] = new String[1];
        arguments[0] = "" + arg1;
        // Unlike the Throwable-carrying messages, nothing is cleared between the two sinks, so
        // listeners see the same text as MessageFacility.
        MessageFacility.log( MSG_javacryptomsg_java_trace, arguments);
        BriritixLogger.callListeners(BriritixLogRecord.MSGlevel.detail, facilityName,
            JavaCryptoLog.java_trace_text, messages[6], timestamp, arguments, exception);
    }
    
    public static boolean java_trace_isLoggable(){
        return MessageFacility.isLogging(MSG_javacryptomsg_java_trace) || BriritixLogger.hasListeners(BriritixLogRecord.MSGlevel.detail);
    }
    public static final int MSG_javacryptomsg_no_x509_object = 0xD03C006A;
    protected static final java.lang.String no_x509_object_text = "Attempted %1 with no X509Certificate";
    /**
     * Logs at fatal level and returns an unchecked exception without throwing it. The caller must
     * throw the result, as in throw JavaCryptoLog.no_x509_object(name), or execution simply
     * continues after the log entry.
     */
    public static RuntimeException no_x509_object(String arg1){
        Throwable exception = null;
        Date timestamp = new Date();
        String arguments[] = new String[1];
        arguments[0] = "" + arg1;
        MessageFacility.log( MSG_javacryptomsg_no_x509_object, arguments);
        BriritixLogger.callListeners(BriritixLogRecord.MSGlevel.fatal, facilityName,
            JavaCryptoLog.no_x509_object_text, messages[7], timestamp, arguments, exception);
        // Built from the same template and argument array the sinks received, so the exception
        // message carries the same content as the log entry.
        return new RuntimeException (BriritixLogRecord.formatMessage(JavaCryptoLog.no_x509_object_text, arguments));
    }
    
    public static boolean no_x509_object_isLoggable(){
        return MessageFacility.isLogging(MSG_javacryptomsg_no_x509_object) || BriritixLogger.hasListeners(BriritixLogRecord.MSGlevel.fatal);
    }
    public static final int MSG_javacryptomsg_pkcs12_error = 0x503C006B;
    /**
     * The caller's string and the rendered Throwable are joined by a single space, with no
     * connecting words.
     */
    protected static final java.lang.String pkcs12_error_text = "%1 %2";
    public static void pkcs12_error(String arg1, Throwable exception){
        Date timestamp = new Date();
        String arguments[] = new String[2];
        arguments[0] = "" + arg1;
        // The rendering happens only when MessageFacility logs id 0x503C006B; otherwise slot 1
        // stays empty for both sinks.
        arguments[1] = MessageFacility.isLogging(MSG_javacryptomsg_pkcs12_error) ? BriritixLogger.throwableToString(exception) : "";
        MessageFacility.log( MSG_javacryptomsg_pkcs12_error, arguments);
        arguments[1] = "";
        BriritixLogger.callListeners(BriritixLogRecord.MSGlevel.information, facilityName,
            JavaCryptoLog.pkcs12_error_text, messages[8], timestamp, arguments, exception);
    }
    
    public static void pkcs12_error(String arg1) {
        pkcs12_error(arg1,null);
    }
    
    public static boolean pkcs12_error_isLoggable(){
        return MessageFacility.isLogging(MSG_javacryptomsg_pkcs12_error) || BriritixLogger.hasListeners(BriritixLogRecord.MSGlevel.information);
    }
    public static final int MSG_javacryptomsg_no_pkcs12_provider = 0xC03C006C;
    protected static final java.lang.String no_pkcs12_provider_text = "%1 failed %2";
    /**
     * Reported at error level, unlike pkcs12_error, which uses information for the same kind of
     * arguments.
     */
    public static void no_pkcs12_provider(String  arg1, Throwable exception){
        Date timestamp = new Date();
        String arguments[] = new String[2];
        arguments[0] = "" + arg1;
        arguments[1] = MessageFacility.isLogging(MSG_javacryptomsg_no_pkcs12_provider) ? BriritixLogger.throwableToString(exception) : "";
        MessageFacility.log( MSG_javacryptomsg_no_pkcs12_provider, arguments);
        // Cleared so listeners get the Throwable object rather than its text.
        arguments[1] = "";
        BriritixLogger.callListeners(BriritixLogRecord.MSGlevel.error, facilityName,
            JavaCryptoLog.no_pkcs12_provider_text, messages[9], timestamp, arguments, exception);
    }
    
    public static void no_pkcs12_provider(String arg1) {
        no_pkcs12_provider(arg1,null);
    }
    
    public static boolean no_pkcs12_provider_isLoggable(){
        return MessageFacility.isLogging(MSG_javacryptomsg_no_pkcs12_provider) || BriritixLogger.hasListeners(BriritixLogRecord.MSGlevel.error);
    }
    public static final int MSG_javacryptomsg_no_such_provider = 0xD03C006D;
    protected static final java.lang.String no_such_provider_text = "The provider is not recognised by SUN: %1";
    /**
     * Another fatal message that returns its RuntimeException; callers are responsible for
     * throwing it.
     */
    public static RuntimeException no_such_provider(String arg1 ){
        Throwable exception = null;
        Date timestamp = new Date();
        String arguments[] = new String[1];
        arguments[0] = "" + arg1;
        MessageFacility.log( MSG_javacryptomsg_no_such_provider, arguments);
        BriritixLogger.callListeners(BriritixLogRecord.MSGlevel.fatal, facilityName,
            JavaCryptoLog.no_such_provider_text, messages[10], timestamp, arguments, exception);
        // As with no_x509_object, the exception text is formatted from the same template and
        // arguments that were just logged.
        return new RuntimeException (BriritixLogRecord.formatMessage(JavaCryptoLog.no_such_provider_text, arguments));
    }
    
    public static boolean no_such_provider_isLoggable(){
        return MessageFacility.isLogging(MSG_javacryptomsg_no_such_provider) || BriritixLogger.hasListeners(BriritixLogRecord.MSGlevel.fatal);
    }
    public static final int MSG_javacryptomsg_SubjectAltNamesException = 0x503C006E;
    protected static final java.lang.String SubjectAltNamesException_text = "%1 failed with %2";
    public static void SubjectAltNamesException(String arg1, Throwable exception){
        Date timestamp = new Date();
        String arguments[] = new String[2];
        arguments[0] = "" + arg1;
        // The Throwable is rendered only when MessageFacility logs this id, so listener-only
        // configurations skip the conversion.
        arguments[1] = MessageFacility.isLogging(MSG_javacryptomsg_SubjectAltNamesException) ? BriritixLogger.throwableToString(exception) : "";
        MessageFacility.log( MSG_javacryptomsg_SubjectAltNamesException, arguments);
        arguments[1] = "";
        // Uses the last table entry, messages[11]; any entry added to the table after it needs the
        // next index.
        BriritixLogger.callListeners(BriritixLogRecord.MSGlevel.information, facilityName,
            JavaCryptoLog.SubjectAltNamesException_text, messages[11], timestamp, arguments, exception);
    }
    public static void SubjectAltNamesException(String arg1 ) {
        // Passes a null Throwable, so listeners receive null as the exception.
        SubjectAltNamesException(arg1,null);
    }
    public static boolean SubjectAltNamesException_isLoggable(){
        // Tests the information level, the level SubjectAltNamesException reports at.
        return MessageFacility.isLogging(MSG_javacryptomsg_SubjectAltNamesException) || BriritixLogger.hasListeners(BriritixLogRecord.MSGlevel.information);
    }
  
    /**
     * A compile-time constant, so the methods above can use it even though it is declared last. It
     * is passed to every listener call as the facility name.
     */
    public static final String facilityName = "javacryptomsg";
    
}
