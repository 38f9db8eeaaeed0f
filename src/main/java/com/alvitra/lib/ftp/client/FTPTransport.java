package com.alvitra.lib.ftp.client;

import com.alvitra.Trace;
import com.alvitra.lib.ftp.enums.FTPTransferType;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * The FTP engine under FTPConnectionImpl: one control connection, passive data connections. The
 * protocol is spoken by commons-net's FTPClient; a command the server refuses becomes an
 * FTPException carrying the server's reply.
 */
class FTPTransport
{
  /** commons-net client, with its data connection opener made reachable for raw data lines */
  private static class Client extends FTPClient
  {
    Socket openData(String command, String arg) throws IOException
    {
      return _openDataConnection_(command, arg);
    }
  }

  private final Client client = new Client();
  /** logs every command and reply at debug level when debugResponses(true) */
  private final ProtocolCommandListener logger = new ProtocolCommandListener()
  {
    public void protocolCommandSent(ProtocolCommandEvent event)
    {
      Trace.logDebug(FTPTransport.this, "> " + event.getMessage().trim());
    }
    public void protocolReplyReceived(ProtocolCommandEvent event)
    {
      Trace.logDebug(FTPTransport.this, "< " + event.getMessage().trim());
    }
  };

  /** Opens the control connection and reads the server's greeting. */
  FTPTransport(String host, int port) throws IOException, FTPException
  {
    client.connect(host, port);
    if(!FTPReply.isPositiveCompletion(client.getReplyCode()))
    {
      String reply = reply();
      client.disconnect();
      throw new FTPException("FTP server refused connection: " + reply);
    }
  }

  void debugResponses(boolean debug)
  {
    client.removeProtocolCommandListener(logger);
    if(debug) client.addProtocolCommandListener(logger);
  }

  void login(String user, String password) throws IOException, FTPException
  {
    check(client.login(user, password), "USER " + user);
    client.enterLocalPassiveMode();
  }

  /** Sends QUIT and closes the control connection. */
  void quit() throws IOException, FTPException
  {
    try
    {
      client.logout();
    }
    finally
    {
      client.disconnect();
    }
  }

  void system() throws IOException, FTPException
  {
    check(FTPReply.isPositiveCompletion(client.syst()), "SYST");
  }

  /** The system type the server names in its SYST reply, e.g. "UNIX Type: L8". */
  String sysType() throws IOException, FTPException
  {
    system();
    return client.getReplyString().substring(4).trim();
  }

  void setType(FTPTransferType type) throws IOException, FTPException
  {
    check(client.setFileType(type == FTPTransferType.BINARY ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE),
        "TYPE " + (type == FTPTransferType.BINARY ? FTPTransferType.BINARY_CHAR : FTPTransferType.ASCII_CHAR));
  }

  /** Receives remoteFile into localFile (local path first); the local file is opened only once RETR is accepted, so a refused RETR leaves it as it was, and the transfer is completed also when the local file cannot be created, so the connection stays in step. */
  void get(String localFile, String remoteFile, int bufferSize) throws IOException, FTPException
  {
    client.setBufferSize(bufferSize);
    InputStream in = client.retrieveFileStream(remoteFile);
    check(in != null, "RETR " + remoteFile);
    boolean completed = false;
    try(InputStream data = in; OutputStream out = new FileOutputStream(localFile))
    {
      data.transferTo(out);
    }
    finally
    {
      completed = client.completePendingCommand();
    }
    check(completed, "RETR " + remoteFile);
  }

  byte[] get(String remoteFile, int bufferSize) throws IOException, FTPException
  {
    client.setBufferSize(bufferSize);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    check(client.retrieveFile(remoteFile, out), "RETR " + remoteFile);
    return out.toByteArray();
  }

  /** Sends localFile as remoteFile (STOR, or APPE when append). */
  void put(String localFile, String remoteFile, boolean append, int bufferSize) throws IOException, FTPException
  {
    try(InputStream in = new FileInputStream(localFile))
    {
      store(in, remoteFile, append, bufferSize);
    }
  }

  void put(byte[] data, String remoteFile, boolean append, int bufferSize) throws IOException, FTPException
  {
    store(new ByteArrayInputStream(data), remoteFile, append, bufferSize);
  }

  private void store(InputStream in, String remoteFile, boolean append, int bufferSize) throws IOException, FTPException
  {
    client.setBufferSize(bufferSize);
    if(append)
      check(client.appendFile(remoteFile, in), "APPE " + remoteFile);
    else check(client.storeFile(remoteFile, in), "STOR " + remoteFile);
  }

  void cancel() throws IOException, FTPException
  {
    check(client.abort(), "ABOR");
  }

  void chdir(String dir) throws IOException, FTPException
  {
    check(client.changeWorkingDirectory(dir), "CWD " + dir);
  }

  /** The LIST lines (full) or the NLST names for the mask; an empty mask lists the current directory. */
  List<String> list(String mask, boolean full) throws IOException, FTPException
  {
    return dataLines(full ? "LIST" : "NLST", mask == null || mask.isEmpty() ? null : mask);
  }

  void delete(String file) throws IOException, FTPException
  {
    check(client.deleteFile(file), "DELE " + file);
  }

  void mkdir(String dir) throws IOException, FTPException
  {
    check(client.makeDirectory(dir), "MKD " + dir);
  }

  void rmdir(String dir) throws IOException, FTPException
  {
    check(client.removeDirectory(dir), "RMD " + dir);
  }

  void rename(String from, String to) throws IOException, FTPException
  {
    check(client.rename(from, to), "RNFR " + from);
  }

  /**
   * Sends a raw command and returns the reply lines, code included (with socketData, the lines
   * the server sends over a data connection instead). With validRCs null any reply is returned,
   * errors too; otherwise a reply code that starts with none of them throws.
   */
  List<String> quote(String command, String[] validRCs, boolean socketData) throws IOException, FTPException
  {
    List<String> result;
    if(socketData)
    {
      int space = command.indexOf(' ');
      result = dataLines(space < 0 ? command : command.substring(0, space),
          space < 0 ? null : command.substring(space + 1));
    }
    else
    {
      client.sendCommand(command);
      result = new ArrayList<>(Arrays.asList(client.getReplyStrings()));
    }
    if(validRCs != null)
    {
      String code = String.valueOf(client.getReplyCode());
      boolean valid = false;
      for(String rc : validRCs)
        valid |= code.startsWith(rc.trim());
      if(!valid)
        throw new FTPException("FTP command '" + command + "' failed: " + reply());
    }
    return result;
  }

  /** SITE command; true when the server accepts it. */
  boolean site(String arguments) throws IOException
  {
    return client.sendSiteCommand(arguments);
  }

  /** Runs a data command and reads the lines of its data connection. */
  private List<String> dataLines(String command, String argument) throws IOException, FTPException
  {
    List<String> lines = new ArrayList<>();
    Socket socket = client.openData(command, argument);
    check(socket != null, command + (argument == null ? "" : " " + argument));
    try(BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), client.getControlEncoding())))
    {
      for(String line = reader.readLine(); line != null; line = reader.readLine())
        lines.add(line);
    }
    finally
    {
      socket.close();
    }
    check(client.completePendingCommand(), command);
    return lines;
  }

  private void check(boolean success, String command) throws FTPException
  {
    if(!success)
      throw new FTPException("FTP command '" + command + "' failed: " + reply());
  }

  private String reply()
  {
    String reply = client.getReplyString();
    return reply == null ? "no reply" : reply.trim();
  }
}
