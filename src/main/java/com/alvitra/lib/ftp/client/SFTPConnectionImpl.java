/*
 * Implements the connection contract over SFTP using JSch. init builds the JSch instance and
 * registers a private-key identity when one is configured. openConnection then opens a
 * password-authenticated session and an sftp channel, which every file operation uses as its link
 * to the server, and closeConnection tears both down. File and directory calls map onto
 * ChannelSftp methods and rewrap SftpException as FTPException, while FTP-only commands throw
 * FTPException outright. A static block routes JSch's global log output into Trace.
 */
package com.alvitra.lib.ftp.client;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.alvitra.Trace;
import com.alvitra.lib.utils.Base64;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.service.osf.clients.ClientFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * SFTP connection.
 */
class SFTPConnectionImpl extends AbstractFTPConnection {

    /**
     * Created by init and reused for every openConnection, so identities added in init apply to
     * each session.
     */
    private JSch jsch;
    /**
     * Can remain set without a channel if opening the channel fails; closeConnection clears both
     * fields.
     */
    private Session session;
    /**
     * A non-null channel is what marks the connection as open for openConnection and assertState.
     */
    private ChannelSftp channel;

    static {
        // JSch.setLogger is static, so this runs once per class load and redirects logging for
        // every JSch user in the JVM.
        JSch.setLogger(new Logger() {
            @Override
            public boolean isEnabled(int level) {
                // Letting Trace decide lets JSch skip building messages for disabled levels.
                return Trace.isEnabled(JSch.class, jschLevelToAlvitra(level));
            }

            @Override
            public void log(int level, String message) {
                Trace.log(JSch.class, jschLevelToAlvitra(level), "{}: {}",
                        new Object[]{jschLevelName(level), message});
            }

            // Collapses JSch's five levels onto two: DEBUG, INFO and WARN all become Trace DEBUG,
            // while ERROR, FATAL and any unknown value become ERROR.
            private Trace.Level jschLevelToAlvitra(int level) {
                switch (level) {
                    case DEBUG:
                        return Trace.Level.DEBUG;
                    case INFO:
                        return Trace.Level.DEBUG;
                    case WARN:
                        return Trace.Level.DEBUG;
                    case ERROR:
                        return Trace.Level.ERROR;
                    case FATAL:
                        return Trace.Level.ERROR;
                    default:
                        return Trace.Level.ERROR;
                }
            }

            // Keeps the JSch level in the text, since the Trace level alone no longer shows
            // whether a message was INFO or WARN.
            private String jschLevelName(int level) {
                switch (level) {
                    case DEBUG:
                        return "DEBUG";
                    case INFO:
                        return "INFO";
                    case WARN:
                        return "WARN";
                    case ERROR:
                        return "ERROR";
                    case FATAL:
                        return "FATAL";
                }
                return "UNKNOWN";
            }
        });
    }

    public SFTPConnectionImpl() {
    }

    @Override
    public void init(ClientFactory factory) throws ClientException {
        super.init(factory);
        // jsch exists only after init, so init must run before openConnection, which calls
        // jsch.getSession.
        jsch = new JSch();

        String privateKeyFile = factory.getProperties().getProperty(SFTPClientProperties.PRIVATE_KEY_FILE);
        String passphrase = factory.getProperties().getProperty(SFTPClientProperties.PASSPHRASE);
        String publicKeyFile = factory.getProperties().getProperty(SFTPClientProperties.PUBLIC_KEY_FILE);

        Trace.logDebug(this, "private.key.file: " + privateKeyFile);
        Trace.logDebug(this, "passphrase: ****");
        Trace.logDebug(this, "public.key.file: " + publicKeyFile);

        try {
            // With no private key file, or an empty one, no identity is added and login relies on
            // the password set in openConnection.
            if ((privateKeyFile != null) && (privateKeyFile.length() > 0)) {
                // Picks one of three identity forms: key with passphrase and public key file, key
                // with passphrase only, or key with no passphrase.
                if (passphrase != null) {
                    // The configured passphrase passes through Base64.decode and the decoded text
                    // is what JSch receives.
                    passphrase = new String(Base64.decode(passphrase));
                    if ((publicKeyFile != null) && (publicKeyFile.length() > 0)) {
                        jsch.addIdentity(privateKeyFile, publicKeyFile, passphrase.getBytes());
                    } else {
                        jsch.addIdentity(privateKeyFile, passphrase);
                    }
                } else {
                    jsch.addIdentity(privateKeyFile);
                }
            }
        } catch (JSchException exception) {
            // Any identity failure surfaces as ClientException code 1022 carrying JSch's message.
            throw new ClientException(1022,
                    "Failed to set SFTP identity. Cause: " + exception.getMessage());
        }
    }

    @Override
    public void openConnection(String host, int port) throws IOException, FTPException, IllegalStateException {
        // Opening twice without closing is refused.
        if (channel != null) {
            throw new IllegalStateException("Illegal FTP Connection State: Opened");
        }
        // Disconnects a session left over when an earlier attempt connected the session but never
        // got a channel.
        closeConnection();

        try {
            session = jsch.getSession(factory.getDefaultUser(), host, port);
            session.setPassword(factory.getDefaultPassword());

            if (factory.getConnectionTimeout() > 0) {
                // The timeout is configured in seconds but JSch expects milliseconds, e.g. 30
                // becomes 30000.
                session.setTimeout(factory.getConnectionTimeout() * 1000); // millis
            }
            Trace.logDebug(this, "Connection timeout: {} seconds.",
                    new Object[]{Integer.valueOf(factory.getConnectionTimeout())});

            // disable strict host key checking
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);

            String interval = factory.getProperty(SFTPClientProperties.SERVER_ALIVE_INTERVAL_MS);
            if ((interval != null) && (interval.trim().length() > 0)) {
                // The value is trimmed and parsed; a non-numeric value throws
                // NumberFormatException, which the JSchException handler below does not catch.
                session.setServerAliveInterval(Integer.valueOf(interval.trim()));
            }
            Trace.logDebug(this, SFTPClientProperties.SERVER_ALIVE_INTERVAL_MS + ": " +
                    ((interval != null) && (interval.trim().length() > 0) ? interval + "ms" : "none"));

            String countMax = factory.getProperty(SFTPClientProperties.SERVER_ALIVE_COUNT_MAX);
            if ((countMax != null) && (countMax.trim().length() > 0)) {
                // Parsed the same way as the interval, with the same NumberFormatException
                // behaviour.
                session.setServerAliveCountMax(Integer.valueOf(countMax.trim()));
            }
            Trace.logDebug(this, SFTPClientProperties.SERVER_ALIVE_COUNT_MAX + ": " +
                    ((countMax != null) && (countMax.trim().length() > 0) ? countMax : "none"));

            // Establish session connection
            session.connect();

            // openChannel needs a connected session, hence this order after session.connect.
            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect();
        }
        catch (JSchException exception) {
            // JSchException from any step, including failed authentication, is rewrapped as
            // FTPException.
            throw new com.alvitra.lib.ftp.client.FTPException(exception);
        }
    }

    @Override
    public void closeConnection() {
        // The channel is disconnected before its session; nulling both lets openConnection run
        // again and makes repeated calls harmless.
        if (channel != null) {
            channel.disconnect();
            channel = null;
        }
        if (session != null) {
            session.disconnect();
            session = null;
        }
    }

    @Override
    public void cancelConnection() throws IOException, FTPException, IllegalStateException {
        // not supported for SFTP
    }

    @Override
    public List<String> ftpQuote(String cmd, String[] validRCList, boolean socketData) throws IOException, FTPException, IllegalStateException {
        // Always throws FTPException, as do ftpSite and ftpSyST below.
        throw new FTPException("ftpQuote is not supported for SFTP");
    }

    @Override
    public boolean ftpSite(String cmd) throws IOException, FTPException, IllegalStateException {
        throw new FTPException("ftpSite is not supported for SFTP");
    }

    @Override
    public String ftpSyST() throws IOException, FTPException, IllegalStateException {
        throw new FTPException("ftpSyST is not supported for SFTP");
    }

    @Override
    public void ftpGetFileAsFile(String remoteFile, String localFile) throws IOException, FTPException, IllegalStateException {
        try {
            // Relative remote paths resolve against the directory last set by ftpChangeDir.
            channel.get(remoteFile, localFile);
        } catch (SftpException exception) {
            throw new com.alvitra.lib.ftp.client.FTPException(exception);
        }
    }

    @Override
    public byte[] ftpGetFileAsBytes(String remoteFile) throws IOException, FTPException, IllegalStateException {
        try {
            // The whole remote file is buffered in memory before being returned.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            channel.get(remoteFile, outputStream);
            return outputStream.toByteArray();
        } catch (SftpException exception) {
            throw new com.alvitra.lib.ftp.client.FTPException(exception);
        }
    }

    @Override
    public void ftpPutFileAsFile(String localFile, String remoteFile, boolean append) throws IOException, FTPException, IllegalStateException {
        try {
            // append selects APPEND, which adds to an existing remote file; otherwise OVERWRITE
            // replaces it.
            channel.put(localFile, remoteFile, append ? ChannelSftp.APPEND : ChannelSftp.OVERWRITE);
        } catch (SftpException exception) {
            throw new com.alvitra.lib.ftp.client.FTPException(exception);
        }
    }

    @Override
    public void ftpPutFileAsBytes(byte[] data, String remoteFile, boolean append) throws IOException, FTPException, IllegalStateException {
        try {
            // The bytes are streamed from memory under the same append rule as ftpPutFileAsFile.
            channel.put(new ByteArrayInputStream(data), remoteFile, append ? ChannelSftp.APPEND : ChannelSftp.OVERWRITE);
        } catch (SftpException exception) {
            throw new com.alvitra.lib.ftp.client.FTPException(exception);
        }
    }

    @Override
    public void ftpChangeDir(String dir) throws IllegalStateException, FTPException, IOException {
        try {
            channel.cd(dir);
        } catch (SftpException exception) {
            throw new com.alvitra.lib.ftp.client.FTPException(exception);
        }
    }

    @Override
    public List<FileEntry> ftpList(String path, final boolean full) throws IOException, FTPException, IllegalStateException {
        // Of the transfer and directory calls, only listing checks state up front, throwing
        // IllegalStateException when no channel is open.
        assertState();
        try {
            List<FileEntry> result = new ArrayList<FileEntry>();

            // A null or empty path lists the current remote directory.
            channel.ls(path == null || path.isEmpty() ? "." : path, new ChannelSftp.LsEntrySelector() {
                @Override
                public int select(ChannelSftp.LsEntry entry) { // Entry com.jcraft.jsch.ChannelSftp.LsEntry
                    // Skips the self and parent entries; when full is false, directories are
                    // dropped too, leaving only files.
                    if (!entry.getFilename().equals(".") && !entry.getFilename().equals("..")) {
                        if (full || !entry.getAttrs().isDir()) {
                            // Modification time arrives in seconds; multiplying by 1000L in long
                            // arithmetic avoids int overflow, e.g. 1,700,000,000 s becomes
                            // 1,700,000,000,000 ms.
                            result.add(new FileEntry(
                                    entry.getFilename(), /* file name */
                                    new Date(entry.getAttrs().getMTime() * 1000L), /* date */
                                    entry.getAttrs().isDir(), /* is dir */
                                    entry.getAttrs().getPermissionsString(),
                                    "?",
                                    Integer.toString(entry.getAttrs().getUId()), /* userID */
                                    Integer.toString(entry.getAttrs().getGId()), /* groupID */
                                    Long.toString(entry.getAttrs().getSize())));
                            }
                    }
                    // CONTINUE keeps ls passing every remaining entry to this selector.
                    return CONTINUE; // continue loop
                }
            });
            return result;
        }
        catch (SftpException exception) {
            throw new com.alvitra.lib.ftp.client.FTPException(exception);
        }
    }

    @Override
    public void ftpDel(String fileName) throws IOException, FTPException, IllegalStateException {
        try {
            // rm removes files; directories go through ftpRmD instead.
            channel.rm(fileName);
        } catch (SftpException exception) {
            throw new com.alvitra.lib.ftp.client.FTPException(exception);
        }
    }

    @Override
    public void ftpMkD(String dirName) throws IOException, FTPException, IllegalStateException {
        try {
            channel.mkdir(dirName);
        } catch (SftpException exception) {
            throw new com.alvitra.lib.ftp.client.FTPException(exception);
        }
    }

    @Override
    public void ftpRen(String oldFileName, String newFileName) throws IOException, FTPException, IllegalStateException {
        try {
            channel.rename(oldFileName, newFileName);
        } catch (SftpException exception) {
            throw new com.alvitra.lib.ftp.client.FTPException(exception);
        }
    }

    @Override
    public void ftpRmD(String dirName) throws IOException, FTPException, IllegalStateException {
        try {
            channel.rmdir(dirName);
        } catch (SftpException exception) {
            throw new com.alvitra.lib.ftp.client.FTPException(exception);
        }
    }

    @Override
    public void pingConnection() throws IOException, FTPException, IllegalStateException {
        // currently not implemented
    }

    /**
     * Throws when no channel is open; ftpList is its only caller in this class.
     */
    protected void assertState() throws IllegalStateException {
        if (channel == null) {
            throw new IllegalStateException("Illegal FTP Connection State: Closed");
        }
    }
}
