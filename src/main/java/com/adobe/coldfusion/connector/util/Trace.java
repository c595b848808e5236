/*
 * Reads trace.* system properties once, when the class initializes, into constant flags that
 * callers test before calling trace, and into options for how trace writes to standard error. A
 * flag is on when its property is present with any value; every category flag is also on under
 * trace.all, directly or through a parent flag. trace writes an optional timestamp and caller,
 * then the message, then an optional stack excerpt.
 */
package com.adobe.coldfusion.connector.util;

import java.util.Date;

public class Trace {
    /**
     * Only presence is tested, so even trace.all=false turns every category flag on.
     */
    public static final boolean all = System.getProperty("trace.all") != null;
    public static final boolean debug = all || System.getProperty("trace.debug") != null;
    public static final boolean deploy = all || System.getProperty("trace.deploy") != null;
    public static final boolean ejb = all || System.getProperty("trace.ejb") != null;
    public static final boolean persistence = all || System.getProperty("trace.persistence") != null;
    public static final boolean invoke = all || System.getProperty("trace.invoke") != null;
    public static final boolean security = all || System.getProperty("trace.security") != null;
    public static final boolean jndi = all || System.getProperty("trace.jndi") != null;
    public static final boolean servlet = all || System.getProperty("trace.servlet") != null;
    public static final boolean websecurity = all || System.getProperty("trace.websecurity") != null;
    public static final boolean classloader = all || System.getProperty("trace.classloader") != null;
    public static final boolean jdbc = all || System.getProperty("trace.jdbc") != null;
    public static final boolean mdb = all || System.getProperty("trace.mdb") != null;
    /**
     * A flag that reads a parent such as mdb must be declared after it, because static fields
     * initialize in textual order.
     */
    public static final boolean mdbinvoke = all || mdb || System.getProperty("trace.mdbinvoke") != null;
    public static final boolean mdbdeploy = all || mdb || System.getProperty("trace.mdbdeploy") != null;
    public static final boolean jms = all || System.getProperty("trace.jms") != null;
    public static final boolean jmscore = all || jms || System.getProperty("trace.jmscore") != null;
    public static final boolean jmsj2ee = all || jms || System.getProperty("trace.jmsj2ee") != null;
    public static final boolean jmswrapper = all || jmsj2ee || System.getProperty("trace.jmswrapper") != null;
    public static final boolean jmsadapter = all || jmsj2ee || System.getProperty("trace.jmsadapter") != null;
    public static final boolean jmssecurity = all || jmsj2ee || System.getProperty("trace.jmssecurity") != null;
    /**
     * Example: setting only trace.jms makes jmsj2ee true, which in turn makes jmswrapper and jmsxa
     * true.
     */
    public static final boolean jmsxa = all || jmsj2ee  || jmswrapper || System.getProperty("trace.jmsxa") != null;
    /**
     * Cluster tracing also follows the general debug flag.
     */
    public static final boolean cluster = all || debug || System.getProperty("trace.cluster") != null;
    public static final boolean iiop = all | System.getProperty("trace.iiop") != null;
    public static final boolean ci = all | System.getProperty("trace.ci") != null;
    public static final boolean xml = all | System.getProperty("trace.xml") != null;
    public static final boolean appclient = all | System.getProperty("trace.appclient") != null;
    public static final boolean clustertrn = all | System.getProperty("trace.clustertrn") != null;
    public static final boolean jca = all | System.getProperty("trace.jca") != null;
    /**
     * trace.all reaches this flag only through jmscore, which includes it.
     */
    public static final boolean jmsgc = jmscore | System.getProperty("trace.jmsgc") != null;
    public static final boolean jmscc = jmscore | System.getProperty("trace.jmscc") != null;
    public static final boolean clusterjrpp = all || System.getProperty("trace.clusterjrpp") != null;
    public static final boolean usrtrn = all | System.getProperty("trace.usrtrn") != null;
    public static final boolean trn = all | System.getProperty("trace.trn") != null;
    public static final boolean compiler = all | System.getProperty("trace.compiler") != null;

    public static final boolean caller = System.getProperty("trace.caller") != null;
    public static final String stackPrefix = System.getProperty("trace.stackPrefix");
    /**
     * Not final, so the static block below can set it; it stays 0 unless the property parses.
     */
    public static int stackLines = 0;
    
    static {
        try {
            // A missing property passes null to parseInt, which throws NumberFormatException like
            // any non-numeric value, leaving stackLines at 0.
            stackLines = Integer.parseInt(System.getProperty("trace.stackLines"));
        } catch(NumberFormatException nfe) {}
    }
 
    public static final boolean timeStamp = System.getProperty("trace.timeStamp") != null;
    
    /**
     * Writes to System.err; callers are expected to check the matching flag first, since this
     * method checks none.
     */
    public static void trace(String msg) {
        if(timeStamp) {
            System.err.print(new Date());
        }

        if(caller) {
            // A new Throwable captures the stack at this point and is passed to ExceptionUtil with
            // 1 as the frame argument.
            System.err.print(ExceptionUtil.getCallAt(new Throwable(), 1) + " ");
        }
    
        System.err.println(msg);
        // A positive stackLines takes precedence, so trace.stackPrefix is used only when
        // stackLines is 0 or less.
        if(stackLines > 0) {
            System.err.println(ExceptionUtil.getStackTraceLines(new Throwable(), stackLines));
        }
        else if(stackPrefix != null) {
            System.err.println(ExceptionUtil.getStackTraceUpTo(new Throwable(), stackPrefix));
        }
    }

}
