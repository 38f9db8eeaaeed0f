/*
 * Runs EVFTPDaemon through a ServiceHost against FtpServers rooted in a temporary directory, for
 * both the ftp and sftp protocols, and checks the file events it raises. Tests write files
 * straight into the server folders. They then poll the host's raised MapEvents, reduced to "name
 * state" strings, until the expected ones appear or about five seconds pass. The servers are
 * shared by every test in the class, while each test instance gets its own host, shut down after
 * the test.
 */
package com.alvitra.service.ftp.daemon;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.alvitra.lib.ftp.client.FtpServers;
import com.alvitra.runtime.ServiceHost;
import com.alvitra.sdo.event.MapEvent;

class EVFTPDaemonTest {
    @TempDir
    static Path base;
    /**
     * Started once over the temporary base and closed after all tests; each test picks its
     * protocol's folder through root.
     */
    static FtpServers servers;
    private final ServiceHost host = new ServiceHost();

    @BeforeAll
    static void start() throws Exception {
        servers = new FtpServers(base);
    }

    @AfterAll
    static void stop() throws Exception {
        servers.close();
    }

    @AfterEach
    void tearDown() {
        host.shutdown();
    }

    /**
     * Collapses each raised MapEvent into "FileName FileState", e.g. "b.txt CREATED". Because the
     * result is a set, an event raised twice counts once. A failure reading a field is rethrown
     * unchecked so the lambda can throw it.
     */
    private Set<String> seen() {
        return host.getRaised().stream().filter(r -> r.datagram instanceof MapEvent).map(r -> {
            try {
                MapEvent e = (MapEvent) r.datagram;
                return e.getObject("FileName") + " " + e.getObject("FileState");
            } catch (Exception x) {
                throw new IllegalStateException(x);
            }
        }).collect(Collectors.toSet());
    }

    private void await(String... states) throws InterruptedException {
        // Polls up to 200 times with 25 ms sleeps, about five seconds, then asserts, so a timeout
        // message lists everything that was seen.
        for (int i = 0; i < 200 && !seen().containsAll(Set.of(states)); i++) Thread.sleep(25);
        assertTrue(seen().containsAll(Set.of(states)), seen().toString());
    }

    @ParameterizedTest
    @ValueSource(strings = { "ftp", "sftp" })
    void seesNewChangedAndRemovedFilesAndMovesByMonitor(String proto) throws Exception {
        // getParent turns in/done back into in, so the MOVE target folder done already exists when
        // the daemon starts.
        Path in = Files.createDirectories(servers.root(proto).resolve("in/done")).getParent();
        Path a = Files.writeString(in.resolve("a.txt"), "A");
        // default recovery.window ("1 MINUTES"): a.txt is already there and is not reported as new
        host.deploy(ServiceHost.configure(EVFTPDaemon.class.getName(), "ftp.connection=" + proto, "root.folder=in",
                "polling.interval=50", "persistent.snapshot=false", "monitors[0].monitor.pattern=*.zip",
                "monitors[0].monitor.action=MOVE", "monitors[0].monitor.action.parameter=done"));
        Files.writeString(in.resolve("b.txt"), "B");
        Files.writeString(in.resolve("x.zip"), "Z");
        Files.writeString(in.resolve("xzip.txt"), "T"); // the mask must match the whole name
        await("b.txt CREATED", "x.zip CREATED", "xzip.txt CREATED");
        assertEquals("Z", Files.readString(in.resolve("done/x.zip")));
        assertTrue(Files.exists(in.resolve("xzip.txt")));
        // Setting the time a day back makes a.txt differ from what the daemon recorded, so the
        // next poll should report it as MODIFIED, never as CREATED.
        Files.setLastModifiedTime(a, FileTime.fromMillis(System.currentTimeMillis() - 86_400_000L));
        Files.delete(in.resolve("b.txt"));
        await("a.txt MODIFIED", "b.txt DELETED");
        assertFalse(seen().contains("a.txt CREATED"), seen().toString());
    }

    @Test
    void withoutRootFolderWatchesAndMovesInTheLoginFolder() throws Exception {
        // There is no root.folder below, so the test expects the daemon to watch and move within
        // the login folder, which is home under the ftp root.
        Path home = Files.createDirectories(servers.root("ftp").resolve("home/done")).getParent();
        host.deploy(ServiceHost.configure(EVFTPDaemon.class.getName(), "ftp.connection=ftp", "polling.interval=50",
                "persistent.snapshot=false", "monitors[0].monitor.pattern=*.zip", "monitors[0].monitor.action=MOVE",
                "monitors[0].monitor.action.parameter=done"));
        Files.writeString(home.resolve("x.zip"), "Z");
        // The MOVE takes x.zip out of the watched folder, so a later poll reports the same file as
        // DELETED.
        await("x.zip CREATED", "x.zip DELETED");
        assertEquals("Z", Files.readString(home.resolve("done/x.zip")));
    }
}
