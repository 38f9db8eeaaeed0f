package com.alvitra.lib.ftp.client;

import java.util.Date;

/**
 * Keeps file data including modification time.
 */
public class FileEntry
{
  /** file name */
  private String fileName;
  /** modification date, may be null */
  private Date modificationDate;
  /** defines if the file entry represents a directory or file */
  private boolean isDirectory = false;
  /** file permissions (ex: "-rw-rw-rw-") */
  private String permissions;
  /** links */
  private String links;
  /** file owner */
  private String user;
  /** owner group */
  private String group;
  /** file size */
  private String size;
  
//  =========================================================
//  Constructors
//  =========================================================

  public FileEntry(String file)
  {
    // Creates a file entry with no date, not marked as a directory.
    this(file, null);
  }
  public FileEntry(String file, Date date)
  {
    this(file, date, false);
  }
  /**
   * Creates a new file entry object.
   * 
   * @param file file name
   * @param date modification date, may be null
   * @param isDirectory defines if a file or directory is being created
   */
  public FileEntry(String file, Date date, boolean isDirectory)
  {
    fileName = file;
    modificationDate = date;
    this.isDirectory = isDirectory;
  }
  /**
   * Creates a new detailed file entry.
   * 
   * @param file file name
   * @param date modification date, may be null
   * @param isDirectory defines if a file or directory is being created
   */
  public FileEntry(String file, Date date, boolean isDirectory, String permissions, String links, String user, String group, String size)
  {
    fileName = file;
    modificationDate = date;
    this.isDirectory = isDirectory;
    this.permissions = permissions;
    this.links = links;
    this.user = user;
    this.group = group;
    this.size = size;
  }

//  =========================================================
//  get/set methods
//  =========================================================

  /**
   * Get the file name.
   * 
   * @return file name
   */
  public String getFileName()
  {
    return fileName;
  }
  /**
   * Gets the file modification date.
   * 
   * @return file modification date, may be null
   */
  public Date getModificationDate()
  {
    return modificationDate;
  }
  /**
   * Set file modification date.
   * 
   * @param date file modification date, may be null
   */
  public void setModificationDate(Date date)
  {
    modificationDate = date;
  }
  /**
   * Indicated if file entry is for file or directory.
   * 
   * @return true if an entry is for a directory (not a file)
   */
  public boolean isDirectory()
  {
    return isDirectory;
  }
  /**
   * Indicated if file entry is for file or directory.
   * 
   * @param isDirectory defines if entry is for a directory
   */
  public void setDirectory(boolean isDirectory)
  {
    this.isDirectory = isDirectory;
  }
  /**
   * Compares file entry modification date with other file.
   * 
   * @param file file entry to compare with
   * 
   * @return true if file is older than input file, false otherwise 
   */
  public boolean isOlder(FileEntry file)
  {
    // Returns false when either date is missing or when both dates are equal, so a false result
    // does not mean this entry is newer.
    if(modificationDate == null || file.modificationDate == null) return false;
    return modificationDate.before(file.modificationDate);
  }
  public String getPermissions() { return permissions; }
  public void setPermissions(String permissions) { this.permissions = permissions; }
  public String getLinks() { return links; }
  public void setLinks(String links) { this.links = links; }
  public String getUser() { return user; }
  public void setUser(String user) { this.user = user; }
  public String getGroup() { return group; }
  public void setGroup(String group) { this.group = group; }
  /**
   * The size is kept as the listing text, not as a number.
   */
  public String getSize() { return size; }
  public void setSize(String size) { this.size = size; }

//  =========================================================
//  Other overrides
//  =========================================================

  /**
   * Returns a string representation of the object.
   * 
   * @return string representation of the object
   */
  public String toString()
  {
    // Permissions, owner, group, links and size are left out.
    return "fileName="+fileName+", modificationDate="+modificationDate+", isDirectory="+isDirectory;
  }
  /**
   * Compares two file objects for equality.
   * <p>
   * The result is <code>true</code> if and only if all of the following are true:
   * <ul>
   *   <li>Both the argument <code> object </code> and this file are <code>FileEntry</code> objects,</li>
   *   <li>Both objects contain the same file name</li>.
   * </ul>
   * 
   * @param other the object to be compared to this file
   * @return <code>true</code> if the objects are equivalent; <code>false</code> otherwise
   */
  public boolean equals(Object other)
  {
    // Only names are compared; dates and the directory flag are ignored, so a file and a directory
    // with the same name are equal. A null name on this entry throws NullPointerException, while a
    // null name on the other entry gives false.
    return (this == other) || ((other instanceof FileEntry) && fileName.equals(((FileEntry)other).getFileName()));
  }
  /**
   * Returns a hash code consistent with {@link #equals(Object)}: it depends on the file name only.
   * 
   * @return hash code of the file name
   */
  public int hashCode()
  {
    return (fileName == null) ? 0 : fileName.hashCode();
  }
}
