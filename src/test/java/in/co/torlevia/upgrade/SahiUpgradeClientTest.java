package in.co.torlevia.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import updateserver.UpdateServer;

/**
 * Runs in target/install/bin (Surefire's working folder): ../ is the install folder, laid anew from the older sample version.
 */
class SahiUpgradeClientTest {
    /**
     * Relies on the working folder being install/bin. Run from elsewhere, the setup below deletes
     * under some other folder.
     */
    private static final Path BIN = Paths.get("").toAbsolutePath();
    private static final Path INSTALL = BIN.getParent();
    private static final Path VERSIONS = INSTALL.resolve("../../stubs/versions").normalize();
    private static final Path OLD = VERSIONS.resolve("2014-11-17_17-12-19");
    private static final Path NEW = VERSIONS.resolve("2015-06-01_00-00-00");
    private static HttpServer server;

    @BeforeAll
    static void startUpdateServer() throws IOException {
        server = UpdateServer.start(VERSIONS.toFile(), 0);
        // Port 0 lets the system pick a free port, and the client is pointed at it through
        // upgrade.url.
        System.setProperty("upgrade.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/update/SahiUpgrader.php");
    }

    @AfterAll
    static void stopUpdateServer() {
        server.stop(0);
    }

    @BeforeEach
    void layInstallFromOlderVersion() throws IOException {
        try (Stream<Path> paths = Files.walk(INSTALL)) {
            // Reverse order deletes children before their folders, so each folder is empty when
            // deleted. The contents of bin are cleared too; only INSTALL and bin themselves
            // remain.
            paths.sorted(Comparator.reverseOrder()).filter(path -> !path.equals(INSTALL) && !path.equals(BIN))
                    .forEach(path -> path.toFile().delete());
        }
        // The old version's bin files are never laid, since contents skips bin/.
        for (Map.Entry<String, String> file : contents(OLD).entrySet()) {
            Path target = INSTALL.resolve(file.getKey());
            Files.createDirectories(target.getParent());
            Files.write(target, file.getValue().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    void upgradeInstallsTheNewerVersionAndBacksUpWhatItReplacesOrDeletes() throws IOException {
        // Both forms map to folder names: "2014-11-17 17:12:19" becomes 2014-11-17_17-12-19 and
        // "2015-06-01" becomes 2015-06-01_00-00-00.
        new SahiUpgradeClient().upgrade("2014-11-17 17:12:19", "2015-06-01");

        // bin/ is left out of both sides, so the backups under bin/backups don't spoil the match.
        assertEquals(contents(NEW), contents(INSTALL));
        try (Stream<Path> backups = Files.list(BIN.resolve("backups"))) {
            // Equality with all of OLD holds only while the sample NEW changes or drops every file
            // of OLD.
            assertEquals(contents(OLD), contents(backups.findFirst().get()));
        }
    }

    @Test
    void upgradeStopsBeforeOverwritingAFileItCouldNotBackUp() throws IOException {
        // Made before the listing below, which needs a folder in bin/backups after setup emptied
        // bin.
        SahiUpgradeClient client = new SahiUpgradeClient();
        try (Stream<Path> backups = Files.list(BIN.resolve("backups"))) {
            // A plain file named config in the backup folder is meant to block the backup there,
            // so the install must stay as OLD.
            Files.createFile(backups.findFirst().get().resolve("config"));
        }

        client.upgrade("2014-11-17 17:12:19", "2015-06-01");

        assertEquals(contents(OLD), contents(INSTALL));
    }

    @Test
    void upgradeInADevelopmentCopyLeavesTheInstallAsItWas() throws IOException {
        // A DEV.txt in bin marks a development copy, and upgrade is then expected to change
        // nothing.
        Files.createFile(BIN.resolve("DEV.txt"));

        new SahiUpgradeClient().upgrade("2014-11-17 17:12:19", "2015-06-01");

        assertEquals(contents(OLD), contents(INSTALL));
    }

    @Test
    void mainListsTheVersionsOrStopsAtTheLicenceCheck() throws IOException {
        // Without arguments, main is expected only to log the served version names.
        String versions = String.join("\n", logOf(() -> SahiUpgradeClient.main(new String[0])));
        assertTrue(versions.contains("2014-11-17_17-12-19") && versions.contains("2015-06-01_00-00-00"), versions);

        // The licence is expected to refuse this version, leaving the install as OLD.
        List<String> log = logOf(() -> SahiUpgradeClient.main(new String[] {"2015-06-01"}));
        assertTrue(log.contains("Cant upgrade to 2015-06-01. Your license expires before that."), log.toString());
        assertEquals(contents(OLD), contents(INSTALL));
    }

    @Test
    void getVersionForUpdateTurnsEachFormatIntoOne() {
        SahiUpgradeClient client = new SahiUpgradeClient();
        assertEquals("2014-01-01_00-00-00", client.getVersionForUpdate("2014-01-01"));
        assertEquals("2014-01-01_00-00-00", client.getVersionForUpdate("2014-01-01 00:00:00"));
        assertEquals("2014-01-01_00-00-00", client.getVersionForUpdate("2014-01-01_00-00-00"));
    }

    /**
     * The files under a folder, bin/ aside, by their paths relative to it.
     */
    private static Map<String, String> contents(Path folder) throws IOException {
        // TreeMap keeps paths sorted, so a failed assertEquals prints them in order.
        Map<String, String> contents = new TreeMap<String, String>();
        try (Stream<Path> paths = Files.walk(folder)) {
            // The cast makes the stream's iterator an Iterable for a plain loop, where
            // readAllBytes may throw IOException, which a lambda could not.
            for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                Path name = folder.relativize(path);
                // Path.startsWith compares whole names, so bin/x is skipped but a file named
                // binary is kept.
                if (!name.startsWith("bin")) {
                    contents.put(name.toString(), new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
                }
            }
        }
        return contents;
    }

    private static List<String> logOf(Runnable run) {
        final List<String> messages = new ArrayList<String>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                // Keeps the raw message, so the parameters of a formatted record stay unfilled.
                messages.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // Listens on the logger named after SahiUpgradeClient. The finally block removes the
        // handler so later tests don't collect into this list.
        Logger logger = Logger.getLogger(SahiUpgradeClient.class.getName());
        logger.addHandler(handler);
        try {
            run.run();
        } finally {
            logger.removeHandler(handler);
        }
        return messages;
    }
}
