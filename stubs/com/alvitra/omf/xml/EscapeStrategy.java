/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.omf.xml;

/** How text and attribute values are escaped when XML is written out again. */
public enum EscapeStrategy {
    /** Only what well-formed XML requires: &amp; &lt; &gt; in text, and &quot; too in attribute values. */
    ESCAPE_SYSTEM,
    /** All five predefined entities (&amp; &lt; &gt; &quot; &apos;) in text and attribute values. */
    ESCAPE_SPECIAL,
    /** As ESCAPE_SPECIAL, and every character beyond ASCII as a numeric reference (&amp;#N;). */
    ESCAPE_ALL,
    /** Values are written as they are. */
    ESCAPE_NONE;
}
