/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.omf.xml;

/** Class defaults of XSerializer that mark how a null value is written in XML. */
public final class XConstants {

    /** A null value is the element text "NULL": {@code <dob>NULL</dob>}. */
    public static final String NULL = "NULL";

    /** A null value is an element with xsi:nil="true": {@code <dob xsi:nil="true">NULL</dob>}. */
    public static final String XSI_NIL = "xsi:nil";

    private XConstants() {
    }
}
