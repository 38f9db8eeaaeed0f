/*
 * Starts an FTP server and then an SFTP server, both on ports the system picks. It then writes
 * connection property files that use the ports actually bound, and points the alvitra.repository
 * property at those files. The order matters because the ports are only known after start().
 * root() lets tests reuse a served folder between runs, and close() stops both servers.
 */
package com.alvitra.lib.ftp.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * An FTP server (MINA FtpServer) and an SFTP server (Apache SSHD) on loopback with run-time ports,
 * user test/secret, each serving its own folder; factory files "ftp", "sftp" and "ftp-bad"/"sftp-bad"
 * (wrong password) in a repository that alvitra.repository points at. An FTP session starts in
 * folder /home when the root holds one, so that the login directory is not the root.
 */
public class FtpServers implements AutoCloseable {
    /**
     * Holds the "ftp" and "sftp" served folders, the "hostkey" file and the "repo" folder.
     */
    private final Path base;
    private final FtpServer ftp;
    private final SshServer sftp;

    public FtpServers(Path base) throws Exception {
        this.base = base;
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system choose a free port. The bound port is read back from the listener
        // after start.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("test");
        user.setPassword("secret");
        user.setHomeDirectory(Files.createDirectories(base.resolve("ftp")).toString());
        user.setAuthorities(List.of(new WritePermission()));
        factory.getUserManager().save(user);
        // Each FTP user gets a native file-system view, which then tries to enter "/home". The
        // result of that call is ignored, so without such a folder the session stays at the served
        // root.
        factory.setFileSystem(u -> {
            FileSystemView view = new NativeFileSystemFactory().createFileSystemView(u);
            view.changeWorkingDirectory("/home");
            return view;
        });
        ftp = factory.createServer();
        ftp.start();

        sftp = SshServer.setUpDefaultServer();
        sftp.setHost("127.0.0.1");
        sftp.setPort(0);
        // The SSH host key is generated on first use and stored under base.
        sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(base.resolve("hostkey")));
        // Accepts only the single user test with password secret.
        sftp.setPasswordAuthenticator((name, password, session) -> "test".equals(name) && "secret".equals(password));
        sftp.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // SFTP sessions see base/sftp as their file-system root.
        sftp.setFileSystemFactory(new VirtualFileSystemFactory(Files.createDirectories(base.resolve("sftp"))));
        sftp.start();

        Path factories = Files.createDirectories(base.resolve("repo/factories"));
        // The cast to DefaultFtpServer is needed to reach listener "default" and its bound port.
        // This has to run after start().
        int ftpPort = ((DefaultFtpServer) ftp).getListener("default").getPort();
        for (String proto : new String[] { "ftp", "sftp" }) {
            String url = "url=" + proto + "://127.0.0.1:" + (proto.equals("ftp") ? ftpPort : sftp.getPort()) + "\n";
            // Shared by the good and "-bad" files of each protocol, so the password line is their
            // only difference.
            String rest = "user=test\nclass=" + FTPConnection.class.getName() + "\nAscii=false\nconnection.timeout=5\n";
            Files.writeString(factories.resolve(proto + ".properties"), url + rest + "password=secret\n");
            Files.writeString(factories.resolve(proto + "-bad.properties"), url + rest + "password=wrong\n");
        }
        // Set after all four factory files exist, so any lookup through the repository finds them
        // complete.
        System.setProperty("alvitra.repository", base.resolve("repo").toString());
    }

    /** The folder the server of that protocol serves, emptied. */
    public Path root(String proto) throws IOException {
        // Deletes in reverse path order so that children go before their parents. The root itself
        // is kept, so it can be returned and written to.
        Path root = base.resolve(proto);
        try (Stream<Path> files = Files.walk(root)) {
            files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(root)).forEach(p -> p.toFile().delete());
        }
        return root;
    }

    @Override
    public void close() throws Exception {
        // stop(true) asks SSHD to close the SFTP server immediately rather than gracefully.
        ftp.stop();
        sftp.stop(true);
    }
}
