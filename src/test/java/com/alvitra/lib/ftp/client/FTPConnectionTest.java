/*
 * Runs FTPConnection against the loopback FTP and SFTP servers of FtpServers, which start once for
 * the whole class. Connections come from ClientFactory under the names "ftp" and "sftp", plus
 * "-bad" variants, all written by FtpServers into the repository. Each test first empties the
 * server's folder with root(), writes its files, connects, and disconnects in finally, so a
 * failing assertion does not leave a session open.
 */
package com.alvitra.lib.ftp.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.service.osf.clients.ClientFactory;

class FTPConnectionTest {
    /**
     * Static because the servers, and the folders they serve, live for the whole class rather than
     * for one test.
     */
    @TempDir
    static Path base;
    static FtpServers servers;

    @BeforeAll
    static void start() throws Exception {
        servers = new FtpServers(base);
    }

    @AfterAll
    static void stop() throws Exception {
        servers.close();
    }

    private static FTPConnection connection(String factory) throws Exception {
        return (FTPConnection) new ClientFactory(factory).createConnection();
    }

    /**
     * Sorted so that assertions do not depend on the order in which a server lists entries.
     */
    private static List<String> names(List<FileEntry> entries) {
        return entries.stream().map(FileEntry::getFileName).sorted().collect(Collectors.toList());
    }

    @ParameterizedTest
    @ValueSource(strings = { "ftp", "sftp" })
    void badLoginFailsWith1022AndStaysClosed(String proto) throws Exception {
        // The "-bad" factories differ only in the password. A failed login must give error code
        // 1022, leave the state CLOSED, and make ping report a non-zero result.
        FTPConnection c = connection(proto + "-bad");
        ClientException e = assertThrows(ClientException.class, c::connect);
        assertEquals(1022, e.getErrorCode());
        assertEquals(ConnectionState.CLOSED, c.getState());
        assertNotEquals(0, c.ping());
    }

    @ParameterizedTest
    @ValueSource(strings = { "ftp", "sftp" })
    void missingFileThrowsAndEmptyPathListsHome(String proto) throws Exception {
        // root() empties the folder first, so files written by earlier tests never show up in
        // these listings.
        Path root = servers.root(proto);
        Files.createDirectories(root.resolve("in"));
        Files.writeString(root.resolve("a.txt"), "A");
        FTPConnection c = connection(proto);
        c.connect();
        try {
            // A remote file that does not exist gives FTPException rather than empty content.
            assertThrows(FTPException.class, () -> c.ftpGetFileAsBytes("in/nope.txt"));
            // The local target folder "none" does not exist, so writing the download fails.
            assertThrows(Exception.class, () -> c.ftpGetFileAsFile("a.txt", base.resolve("none/a.txt").toString()));
            Path kept = Files.writeString(base.resolve("kept.txt"), "K"); // a refused RETR leaves the local file
            assertThrows(Exception.class, () -> c.ftpGetFileAsFile("nope.txt", kept.toString()));
            assertEquals("K", Files.readString(kept));
            // No "home" folder exists here, so an empty path lists the served root. With true, the
            // folder "in" is listed as well; with false, only the file is listed.
            assertEquals(List.of("a.txt", "in"), names(c.ftpList("", true)));
            assertEquals(List.of("a.txt"), names(c.ftpList("", false)));
            // A listed entry is equal to, and hashes like, an entry built from just its name,
            // which the HashSet lookup depends on.
            assertTrue(new HashSet<>(c.ftpList("", true)).contains(new FileEntry("a.txt")));
        } finally {
            c.disconnect();
        }
    }

    @Test
    void quoteReturnsRefusalsUnlessCodesGivenAndMdtmListing() throws Exception {
        Path root = servers.root("ftp");
        Files.createDirectories(root.resolve("in"));
        Files.writeString(root.resolve("in/a.txt"), "A");
        FTPConnection c = connection("ftp");
        // MDTM use is switched on before connect, so listings in this session fetch dates that
        // way.
        c.useMdtm(true);
        c.connect();
        try {
            // With no expected codes (null), the server's 550 refusal comes back as the first
            // reply line. When "213" is required, the same refusal throws instead.
            assertTrue(c.ftpQuote("MDTM in/nope.txt", null, false).get(0).startsWith("550"));
            assertThrows(FTPException.class, () -> c.ftpQuote("MDTM in/nope.txt", new String[] { "213" }, false));
            List<FileEntry> entries = c.ftpList("in", false);
            assertEquals(List.of("a.txt"), names(entries));
            assertNull(entries.get(0).getPermissions()); // NLST + MDTM, not LIST
            // The file was written just before, so its modification date must lie within one
            // minute of the current time.
            long age = System.currentTimeMillis() - entries.get(0).getModificationDate().getTime();
            assertTrue(Math.abs(age) < 60_000, "MDTM date " + entries.get(0).getModificationDate());
        } finally {
            c.disconnect();
        }
    }

    @Test
    void mdtmListingOfTheLoginFolderGivesUtcDates() throws Exception {
        Path root = servers.root("ftp");
        // Because the root now holds "home", the FTP session starts there, and a null path lists
        // only h.txt.
        Files.writeString(Files.createDirectories(root.resolve("home")).resolve("h.txt"), "H");
        FTPConnection c = connection("ftp");
        c.useMdtm(true);
        c.connect();
        TimeZone zone = TimeZone.getDefault();
        // The zone is changed after connect. Dates are compared with the current instant, so
        // reading an MDTM time as local time would be 5.5 hours off (19,800,000 ms), far outside
        // the one-minute bound. The old zone is restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        try {
            List<FileEntry> entries = c.ftpList(null, false);
            assertEquals(List.of("h.txt"), names(entries));
            long age = System.currentTimeMillis() - entries.get(0).getModificationDate().getTime();
            assertTrue(Math.abs(age) < 60_000, "MDTM date " + entries.get(0).getModificationDate());
        } finally {
            TimeZone.setDefault(zone);
            c.disconnect();
        }
    }
}
