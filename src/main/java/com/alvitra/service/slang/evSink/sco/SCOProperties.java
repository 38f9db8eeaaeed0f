/*
 * Keys for the Slang service timeout, operations list and list entries.
 */
package com.alvitra.service.slang.evSink.sco;

public class SCOProperties
{

    public static final String OPERATION = "operation";
    public static final String OPERATIONS = "operations";
    public static final String TIMEOUT = "timeout";
}
