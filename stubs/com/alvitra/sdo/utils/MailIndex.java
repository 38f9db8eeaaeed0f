/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.utils;

import java.io.Serializable;

/**
 * A mail archive definition, a repository object in the MAIL_INDEX_NAMESPACE context: the TSPACE
 * dataspace and the collections that hold the messages and their attachments, the text index over
 * the messages and the archive's name (the FLOB location).
 */
public class MailIndex implements Serializable {
    private static final long serialVersionUID = 1L;
    public static String MAIL_INDEX_NAMESPACE = "mailindex";

    private String dataspaceName;
    private String archiveCollection;
    private String archiveName;
    private String textIndexName;
    private String attachmentsCollection;

    public String getDataspaceName() { return dataspaceName; }
    public String getArchiveCollection() { return archiveCollection; }
    public String getArchiveName() { return archiveName; }
    public String getTextIndexName() { return textIndexName; }
    public String getAttachmentsCollection() { return attachmentsCollection; }
}
