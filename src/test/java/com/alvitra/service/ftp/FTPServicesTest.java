package com.alvitra.service.ftp;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.alvitra.lib.ftp.client.FileEntry;
import com.alvitra.lib.ftp.client.FtpServers;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.runtime.ServiceContextImpl;
import com.alvitra.runtime.ServiceHost;
import com.alvitra.sdo.enums.FileState;
import com.alvitra.sdo.event.BytesEvent;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.FileEvent;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.service.ftp.command.FTPCommand;
import com.alvitra.service.ftp.command.FTPListRequest;
import com.alvitra.service.ftp.evSink.FTPEventSink;
import com.alvitra.service.ftp.evSource.FTPEventSource;

class FTPServicesTest {
    @TempDir
    static Path base;
    static FtpServers servers;
    @TempDir
    Path local;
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

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(25);
        assertTrue(condition.getAsBoolean(), "timed out");
    }

    @ParameterizedTest
    @ValueSource(strings = { "ftp", "sftp" })
    void sinkUploadsBytes(String proto) throws Exception {
        Path root = servers.root(proto);
        Files.createDirectories(root.resolve("done"));
        ServiceContextImpl ctx = host.deploy(ServiceHost.configure(FTPEventSink.class.getName(),
                "connection.ftp=" + proto, "put.file.name=done/out.csv"));
        BytesEvent bytes = new BytesEvent();
        bytes.setBytes("a;b\r\n".getBytes());
        host.send(ctx, "uploadFileFromBytes", bytes);
        assertEquals("a;b\r\n", Files.readString(root.resolve("done/out.csv")));
        FileEvent answer = (FileEvent) host.getRaised().get(0).datagram;
        assertEquals("event.uploaded.file.response", answer.getEventId());
        assertEquals("out.csv", answer.getName());
        assertEquals(FileState.STATIC, answer.getLastState());
    }

    @Test
    void sinkUploadsToTheRootForALeadingSlash() throws Exception {
        Path root = servers.root("ftp");
        Files.createDirectories(root.resolve("home")); // the login directory
        ServiceContextImpl ctx = host.deploy(ServiceHost.configure(FTPEventSink.class.getName(),
                "connection.ftp=ftp", "put.file.name=/c.txt"));
        BytesEvent bytes = new BytesEvent();
        bytes.setBytes("c".getBytes());
        host.send(ctx, "uploadFileFromBytes", bytes);
        assertEquals("c", Files.readString(root.resolve("c.txt")));
    }

    @ParameterizedTest
    @ValueSource(strings = { "ftp", "sftp" })
    void sinkUploadsFile(String proto) throws Exception {
        Path root = servers.root(proto);
        Files.createDirectories(root.resolve("done"));
        Path file = Files.writeString(local.resolve("report.bin"), "\u0001\n\u00ff");
        ServiceContextImpl ctx = host.deploy(ServiceHost.configure(FTPEventSink.class.getName(),
                "connection.ftp=" + proto, "put.file.name=done/", "put.request.event.type=File Change Event"));
        FileEvent event = new FileEvent();
        event.init(file.toFile(), FileState.CREATED);
        host.send(ctx, "uploadFile", event);
        assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(root.resolve("done/report.bin")));
        assertEquals(file.toString(), ((FileEvent) host.getRaised().get(0).datagram).getAbsoluteFileName());
    }

    @ParameterizedTest
    @ValueSource(strings = { "ftp", "sftp" })
    void sourcePollSavesRaisesAndMovesSkippingFolders(String proto) throws Exception {
        Path root = servers.root(proto);
        Files.createDirectories(root.resolve("in/sub"));
        Files.createDirectories(root.resolve("done"));
        Files.writeString(root.resolve("in/a.txt"), "hello");
        SDOUtils.addEventPrototype("FileEvent", "event.ftp.saved");
        host.deploy(ServiceHost.configure(FTPEventSource.class.getName(), "connection.ftp=" + proto,
                "file.remote=in/", "file.local=" + local, "file.action=saveFile", "raise.event.on.save=true",
                "local.action.event=event.ftp.saved", "action.file.remote=move", "action.file.remote.arg=done",
                "active.poll.interval=50", "passive.poll.interval=50"));
        await(() -> Files.exists(root.resolve("done/a.txt")) && !host.getRaised().isEmpty());
        assertEquals("hello", Files.readString(local.resolve("a.txt")));
        assertFalse(Files.exists(root.resolve("in/a.txt")));
        FileEvent event = (FileEvent) host.getRaised().get(0).datagram;
        assertEquals("event.ftp.saved", event.getEventId());
        assertEquals(FileState.CREATED, event.getLastState());
        assertEquals("a.txt", event.getCorrelationId());
        assertEquals("hello", new String(event.getFileData()));
    }

    @Test
    void sourcePollTakesABareNameFromTheLoginFolder() throws Exception {
        Path home = Files.createDirectories(servers.root("ftp").resolve("home")); // the login directory
        Files.writeString(home.resolve("p.txt"), "P");
        host.deploy(ServiceHost.configure(FTPEventSource.class.getName(), "connection.ftp=ftp", "file.remote=p.txt",
                "file.local=" + local, "file.action=saveFile", "action.file.remote=remove",
                "active.poll.interval=50", "passive.poll.interval=50"));
        await(() -> !Files.exists(home.resolve("p.txt")) || !host.getRaised().isEmpty());
        assertEquals(List.of(), host.getRaised());
        assertEquals("P", Files.readString(local.resolve("p.txt")));
    }

    @ParameterizedTest
    @ValueSource(strings = { "ftp", "sftp" })
    void sourceRequestModeDownloadsOnlyOnRequest(String proto) throws Exception {
        Path root = servers.root(proto);
        Files.createDirectories(root.resolve("in"));
        Files.writeString(root.resolve("in/a.txt"), "A");
        Files.writeString(root.resolve("in/b.txt"), "B");
        ServiceContextImpl ctx = host.deploy(ServiceHost.configure(FTPEventSource.class.getName(),
                "connection.ftp=" + proto, "get.file.mode=request", "file.remote=in/", "file.action=saveFile",
                "action.file.remote=remove", "active.poll.interval=50", "passive.poll.interval=50"));
        Object request = XSerializerFactory.getInstance().getDefaultSerializer().deserialize("<FTPRequest><command>get</command>"
                + "<sourcePath>in/a.txt</sourcePath><destinationPath>" + local + "</destinationPath></FTPRequest>");
        host.send(ctx, "downloadFile", request);
        Thread.sleep(300);
        assertEquals("A", Files.readString(local.resolve("a.txt")));
        assertFalse(Files.exists(root.resolve("in/a.txt")));
        assertTrue(Files.exists(root.resolve("in/b.txt")), "request mode must not poll");
        assertEquals(List.of(), host.getRaised().stream().filter(r -> !r.kind.equals("event")).collect(Collectors.toList()));
    }

    @ParameterizedTest
    @ValueSource(strings = { "ftp", "sftp" })
    void commandMakesFolder(String proto) throws Exception {
        Path root = servers.root(proto);
        Files.createDirectories(root.resolve("in"));
        Files.writeString(root.resolve("in/a.txt"), "A");
        ServiceContextImpl mkdir = host.deploy(ServiceHost.configure(FTPCommand.class.getName(),
                "connection.ftp=" + proto, "command.name=mkdir"));
        host.send(mkdir, "invoke", "in/new");
        assertTrue(Files.isDirectory(root.resolve("in/new")));
    }

    @SuppressWarnings("unchecked")
    @ParameterizedTest
    @ValueSource(strings = { "ftp", "sftp" })
    void commandListsAndRefusesAPath(String proto) throws Exception {
        Path root = servers.root(proto);
        Files.createDirectories(root.resolve("in/new"));
        Files.writeString(root.resolve("in/a.txt"), "A");
        ServiceContextImpl list = host.deploy(ServiceHost.configure(FTPCommand.class.getName(),
                "connection.ftp=" + proto, "command.name=list"));
        host.send(list, "invoke", new FTPListRequest("in", true));
        host.send(list, "invoke", "in/a.txt");
        DataEvent answer = (DataEvent) host.getRaised().get(0).datagram;
        assertEquals("event.ftp.command.list.result", answer.getEventId());
        assertEquals(List.of("a.txt", "new"), ((List<FileEntry>) answer.getData()).stream()
                .map(FileEntry::getFileName).sorted().collect(Collectors.toList()));
        assertEquals(1020, ((ClientException) host.getRaised().get(1).datagram).getErrorCode());
    }
}
