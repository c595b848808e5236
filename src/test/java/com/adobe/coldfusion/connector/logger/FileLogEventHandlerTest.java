/*
 * Checks that FileLogEventHandler writes enabled events as lines of date, level and message,
 * followed by any stack trace. It also checks that the default logger replays events logged before
 * the handler was added.
 */
package com.adobe.coldfusion.connector.logger;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileLogEventHandlerTest {
    @TempDir
    File dir;

    @Test
    void writesEnabledEventsWithDateLevelAndException() throws IOException {
        File log = new File(dir, "wsconfig.log");
        LoggerService logger = new LoggerService();
        FileLogEventHandler handler = new FileLogEventHandler();
        handler.setFilename(log.getPath());
        logger.addLogEventHandler(handler);

        logger.logInfo("first");
        // Debug is not enabled here, so this event must not reach the file.
        logger.logDebug("hidden");
        logger.logError("broken", new IllegalStateException("cause"));

        String text = new String(Files.readAllBytes(log.toPath()));
        // Each line begins with a timestamp of two-digit fields, then the level word and the
        // message.
        assertTrue(text.matches("(?s)\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d Information first\n.*"), text);
        assertTrue(text.contains(" Error broken\njava.lang.IllegalStateException: cause\n\tat "), text);
        assertFalse(text.contains("hidden"));
    }

    @Test
    void theDefaultLoggerWritesEachEventOnceAfterItsBufferedOnes() throws IOException {
        File log = new File(dir, "default.log");
        Logger logger = LoggerService.createDefaultLogger();
        // Logged before any handler exists; the expected file shows it first, and only once.
        logger.logInfo("buffered");
        FileLogEventHandler handler = new FileLogEventHandler();
        handler.setFilename(log.getPath());
        logger.addLogEventHandler(handler);

        logger.logInfo("first");
        logger.logInfo("second");

        String text = new String(Files.readAllBytes(log.toPath()));
        // Exactly three lines, so no event is written twice.
        assertTrue(text.matches("[^\n]* buffered\n[^\n]* first\n[^\n]* second\n"), text);
    }
}
