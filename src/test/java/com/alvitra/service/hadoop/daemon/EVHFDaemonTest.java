package com.alvitra.service.hadoop.daemon;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alvitra.lib.fs.client.AbstractFileSystemClientConnection;
import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.lib.fs.client.HDFSConnection;
import com.alvitra.runtime.ServiceHost;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.event.MapEvent;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;

/** EVHFDaemon through the host, on an HDFS connection to a file: url in a temporary directory. */
class EVHFDaemonTest {
    @TempDir
    Path dir;
    Path in;
    private final ServiceHost host = new ServiceHost();

    @BeforeEach
    void repository() throws IOException {
        Path factories = Files.createDirectories(dir.resolve("repo/factories"));
        Files.writeString(factories.resolve("local.properties"), "class=" + HDFSConnection.class.getName() + "\nurl=file:///\n");
        // Set for every test because dir is new each time; ClientFactory("local") in the last test
        // resolves the factory through this repository.
        System.setProperty("alvitra.repository", dir.resolve("repo").toString());
        in = Files.createDirectories(dir.resolve("in/done")).getParent();
    }

    @AfterEach
    void tearDown() {
        host.shutdown();
    }

    private ServiceConfigurationObject sco(String... settings) throws Exception {
        // Base settings shared by most tests. An empty recovery.window replaces the one-minute
        // default that defaultRecoveryWindowIsOneMinute relies on. Settings a test passes are
        // appended after these.
        List<String> all = new ArrayList<>(List.of("hdfs.connection=local", "root.folder=" + in, "polling.interval=50",
                "persistent.snapshot=false", "recovery.window=", "monitors[0].monitor.pattern=*.zip"));
        all.addAll(List.of(settings));
        return ServiceHost.configure(EVHFDaemon.class.getName(), all.toArray(new String[0]));
    }

    /** "name STATE size" of each event raised on the host. */
    private static List<String> seen(ServiceHost host) {
        // Kept as a list, unlike the FTP test's set, so repeats stay visible: the rename test
        // counts CREATED events and the restart test counts all of them.
        return host.getRaised().stream().filter(r -> r.datagram instanceof MapEvent).map(r -> {
            try {
                MapEvent e = (MapEvent) r.datagram;
                return e.getObject("FileName") + " " + e.getObject("FileState") + " " + e.getObject("FileSize");
            } catch (Exception x) {
                throw new IllegalStateException(x);
            }
        }).collect(Collectors.toList());
    }

    private static void await(ServiceHost host, String... events) throws InterruptedException {
        // Same five-second poll as elsewhere; containsAll checks presence only, not how often an
        // event was raised.
        for (int i = 0; i < 200 && !seen(host).containsAll(List.of(events)); i++) Thread.sleep(25);
        assertTrue(seen(host).containsAll(List.of(events)), seen(host).toString());
    }

    /** Writes a file outside the folder and moves it in, so that no poll sees it half written. */
    private Path put(String name, String text) throws IOException {
        // Files.move returns the target path, so callers get the path inside the watched folder,
        // e.g. to set its time.
        return Files.move(Files.writeString(dir.resolve(name), text), in.resolve(name));
    }

    @Test
    void newFileIsCreatedWithItsSizeAndMovedByMoveMonitorOnlyWhenTheMaskMatchesItsWholeName() throws Exception {
        // Only a.zip matches *.zip as a whole name. xzip.txt and a.zip.bak are still reported as
        // CREATED but are not moved.
        host.deploy(sco("monitors[0].monitor.action=MOVE", "monitors[0].monitor.action.parameter=done"));
        put("a.zip", "hello");
        put("xzip.txt", "X");
        put("a.zip.bak", "B");
        // Sizes are byte counts: "hello" gives 5 and every one-letter file gives 1.
        await(host, "a.zip CREATED 5", "xzip.txt CREATED 1", "a.zip.bak CREATED 1");
        assertEquals("hello", Files.readString(in.resolve("done/a.zip")));
        assertFalse(Files.exists(in.resolve("a.zip")));
        assertTrue(Files.exists(in.resolve("xzip.txt")) && Files.exists(in.resolve("a.zip.bak")));
    }

    @Test
    void changedFileIsModifiedAndRemovedOneDeleted() throws Exception {
        Path a = put("a.txt", "A");
        put("b.txt", "B");
        host.deploy(sco());
        // Sixty seconds back makes a.txt differ from the state seen at deploy, so it is reported
        // as MODIFIED, not CREATED.
        Files.setLastModifiedTime(a, FileTime.fromMillis(System.currentTimeMillis() - 60_000L));
        Files.delete(in.resolve("b.txt"));
        // The DELETED event carries the size last known for b.txt, 1 byte, since the file itself
        // is gone.
        await(host, "a.txt MODIFIED 1", "b.txt DELETED 1");
        assertFalse(seen(host).contains("a.txt CREATED 1"), seen(host).toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    void renameMonitorRenamesInTheRootFolderAndMonitorWithoutActionIsSkipped() throws Exception {
        ServiceConfigurationObject sco = sco("monitors[0].monitor.action=RENAME", "monitors[0].monitor.action.parameter=renamed.zip",
                "monitors[1].monitor.pattern=x*");
        // key=value settings can only set entries, so the test reaches into the parsed
        // configuration and removes monitor.action from the second monitor, the one for x*.
        List<ServiceConfigurationProperty> monitors = (List<ServiceConfigurationProperty>) sco.getServiceConfigurationProperties()
                .getProperty("monitors").getValue();
        ((Hashtable<String, ServiceConfigurationProperty>) monitors.get(1).getValue()).remove("monitor.action");
        host.deploy(sco);
        put("x.zip", "X");
        // x.zip matches both patterns. Only the first monitor has an action, so the RENAME takes
        // it away, and a later poll reports it DELETED.
        await(host, "x.zip CREATED 1", "x.zip DELETED 1");
        assertEquals("X", Files.readString(in.resolve("renamed.zip")));
        // The monitor without an action must be skipped without causing a second CREATED for the
        // same file.
        assertEquals(1, seen(host).stream().filter("x.zip CREATED 1"::equals).count(), seen(host).toString());
    }

    @Test
    void recoveryAppliesMonitorsAtStartToFilesInTheWindowOldestFirst() throws Exception {
        long now = System.currentTimeMillis();
        // Relative to now, b.zip is 10 minutes old, a.zip 30 minutes and old.zip 2 hours. With a
        // one-hour window only a.zip and b.zip fall inside it.
        Files.setLastModifiedTime(put("b.zip", "newer"), FileTime.fromMillis(now - 600_000L));
        Files.setLastModifiedTime(put("a.zip", "older"), FileTime.fromMillis(now - 1_800_000L));
        Files.setLastModifiedTime(put("old.zip", "outside"), FileTime.fromMillis(now - 7_200_000L));
        // The assertions follow deploy with no wait, so the test expects recovery to be finished
        // when deploy returns.
        host.deploy(sco("recovery.window=1 hours", "monitors[0].monitor.action=RENAME", "monitors[0].monitor.action.parameter=last.zip"));
        // renamed in modification order, so the newest file is renamed last and wins
        assertEquals("newer", Files.readString(in.resolve("last.zip")));
        assertFalse(Files.exists(in.resolve("a.zip")) || Files.exists(in.resolve("b.zip")));
        assertEquals("outside", Files.readString(in.resolve("old.zip")));
    }

    @Test
    void defaultRecoveryWindowIsOneMinute() throws Exception {
        long now = System.currentTimeMillis();
        // new.zip is 20 s old and lies inside a one-minute window, so it is deleted. old.zip is 10
        // minutes old and is left alone.
        Files.setLastModifiedTime(put("new.zip", "N"), FileTime.fromMillis(now - 20_000L));
        Files.setLastModifiedTime(put("old.zip", "O"), FileTime.fromMillis(now - 600_000L));
        // Built without sco, so neither recovery.window nor polling.interval is set and both keep
        // their defaults.
        host.deploy(ServiceHost.configure(EVHFDaemon.class.getName(), "hdfs.connection=local", "root.folder=" + in,
                "persistent.snapshot=false", "monitors[0].monitor.pattern=*.zip", "monitors[0].monitor.action=DELETE"));
        assertFalse(Files.exists(in.resolve("new.zip")));
        assertTrue(Files.exists(in.resolve("old.zip")));
    }

    @Test
    void persistentSnapshotSurvivesARestart() throws Exception {
        put("keep.txt", "K");
        put("same.txt", "S");
        // The same dataspace and collection on both deploys let the second host read the snapshot
        // that the first one stored.
        String[] persistent = { "persistent.snapshot=true", "dataspace.name=EVHF", "collection.name=snapshot" };
        host.deploy(sco(persistent));
        await(host, "keep.txt CREATED 1", "same.txt CREATED 1");
        // The first host stops before the folder changes, so only the second host can notice them.
        host.shutdown();
        Files.delete(in.resolve("keep.txt"));
        put("late.txt", "LL");
        ServiceHost again = new ServiceHost();
        try {
            again.deploy(sco(persistent));
            // Against the stored snapshot keep.txt has gone, with size 0, and late.txt is new with
            // 2 bytes ("LL"). same.txt did not change and must raise nothing.
            await(again, "keep.txt DELETED 0", "late.txt CREATED 2");
            // Leaves time for two more polls, so any extra event would show before exactly two are
            // counted.
            Thread.sleep(100);
            assertEquals(2, seen(again).size(), seen(again).toString());
        } finally {
            again.shutdown();
        }
    }

    @Test
    void mainWritesThePrototypeConfiguration() throws Exception {
        // main is expected to write this file into the working directory; it is removed afterwards
        // either way.
        Path file = Path.of("EVHFDaemon.prototype.sco");
        try {
            EVHFDaemon.main(new String[0]);
            assertTrue(Files.readString(file).contains(EVHFDaemon.class.getName()));
        } finally {
            Files.deleteIfExists(file);
        }
    }

    @Test
    void hdfsConnectionThrowsWhenHadoopAnswersFalseAndListsTheRootForAnEmptyPath() throws Exception {
        // Uses the local factory's connection directly, without the daemon, to test the file
        // system client.
        AbstractFileSystemClientConnection connection = (AbstractFileSystemClientConnection) new ClientFactory("local").createConnection();
        connection.connect();
        try {
            FileSystem fs = connection.getFileSystem();
            // Hadoop answers false here, as it does for a rename into a missing HDFS folder
            IOException delete = assertThrows(IOException.class, () -> fs.delete(in + "/missing", false));
            assertTrue(delete.getMessage().contains("missing"), delete.getMessage());
            // An empty path lists the root of the local file system, which must contain the first
            // segment of the temporary directory's path.
            assertTrue(fs.list("").stream().anyMatch(f -> f.getName().equals(dir.getName(0).toString())));
        } finally {
            connection.disconnect();
        }
    }
}
