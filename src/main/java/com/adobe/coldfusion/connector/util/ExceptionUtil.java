package com.adobe.coldfusion.connector.util;

/**
 * Formats stack traces for Trace.
 */
public class ExceptionUtil {
    /**
     * Returns the frame at the given depth below the frame that created t, as "class.method(file:line)".
     */
    public static String getCallAt(Throwable t, int depth) {
        StackTraceElement[] stack = t.getStackTrace();
        // Depth 0 is the frame that created t. A depth at or past the end of the stack gives an
        // empty string; a negative one throws.
        return depth < stack.length ? stack[depth].toString() : "";
    }

    /**
     * Returns at most the given number of frames, one per line.
     */
    public static String getStackTraceLines(Throwable t, int lines) {
        StringBuffer sb = new StringBuffer();
        StackTraceElement[] stack = t.getStackTrace();
        for (int i = 0; i < stack.length && i < lines; i++) {
            // Each line is laid out as printStackTrace writes a frame. Zero or fewer lines give an
            // empty string.
            sb.append("\tat ").append(stack[i]).append(System.lineSeparator());
        }
        return sb.toString();
    }

    /**
     * Returns the frames, one per line, up to and including the first whose class name starts with
     * prefix.
     */
    public static String getStackTraceUpTo(Throwable t, String prefix) {
        StringBuffer sb = new StringBuffer();
        for (StackTraceElement frame : t.getStackTrace()) {
            sb.append("\tat ").append(frame).append(System.lineSeparator());
            // The matching frame is kept before the loop stops; with no match every frame is
            // returned.
            if (frame.getClassName().startsWith(prefix)) {
                break;
            }
        }
        return sb.toString();
    }
}
