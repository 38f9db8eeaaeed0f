/*
 * Converts an email body to plain text with a shared TikaHtmlParser and keeps only the text above
 * the first quoted header block.
 */
package com.alvitra.service.mail.tools;

import com.alvitra.lib.utils.html.textextractor.TikaHtmlParser;

public class EmailSplitter
{
    /**
     * A header block is three or more consecutive lines starting with From:, Date:, Sent:, To:,
     * Subject:, Cc: or Bb:, in any case.
     */
    private static String DELIMITER = "(?i)((From|Date|Sent|To|Subject|Cc|Bb)\\:.+[\\n\\r]+){3,}";
    private static TikaHtmlParser parser = new TikaHtmlParser();

    private static String[] split(String body, int limit) throws Exception
    {
        String text = parser.parse(body);
        return text.split(DELIMITER, limit);
    }

    public static String getTopMessage(String body) throws Exception
    {
        // With no header block, the whole text is returned.
        return split(body, 2)[0];
    }
}
