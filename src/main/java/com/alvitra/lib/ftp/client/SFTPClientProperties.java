package com.alvitra.lib.ftp.client;

/**
 * This class contains properties for SFTP client.
 * This properties must be defined in ClientFactory that defines
 * the configuration of a particular FTPClient or SFTPClient instance.
 */
public class SFTPClientProperties {

    /**
     * SFTPClient property defines the well known location of SSH private key file.
     */
    public static final String PRIVATE_KEY_FILE = "private.key.file";

    /**
     * SFTPClient property defines the passphrase for the private key file.
     */
    public static final String PASSPHRASE = "passphrase";

    /**
     * SFTPClient property defines location of the public key file.
     */
    public static final String PUBLIC_KEY_FILE = "public.key.file";

    /**
     * SFTPClient property defines the timeout of Server Alive Message specified in milliseconds.
     * Undefined property means NONE (never timeout).
     */
    public static final String SERVER_ALIVE_INTERVAL_MS = "server.alive.interval.ms";

    /**
     * SFTPClient property defines the number of max SHSServer Alive Message that can be sent without any SSH layer reply.
     * Undefined property means NONE (never timeout).
     */
    public static final String SERVER_ALIVE_COUNT_MAX = "server.alive.count.max";
}
