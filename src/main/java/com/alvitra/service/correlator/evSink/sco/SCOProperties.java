package com.alvitra.service.correlator.evSink.sco;

/**
 * This class stores constant global names of different events and different semantic typed property
 * objects. Could be revised to store the default values for the properties to be used by different
 * events.
 */
public class SCOProperties {
    /**
     * The property names
     */
    public final static String EVENT = "event";         //typed property storing a named event
    /**
     * These values are the stored property keys; renaming one breaks events that already carry the
     * old key.
     */
    public final static String EVENTS = "events";       //typed property storing a collection of unique events.
    public final static String EXCEPTION = "exception"; //typed property storing the exception that generated the
    // timeout event
    public final static String EXCEPTIONS = "exceptions"; //typed property storing ALL exceptions that generated the
    // timeout event
    public final static String MATCHING_RULE = "matching.rule";
    /**
     * Differs from MATCHING_RULE only by the trailing s; the two are separate keys.
     */
    public final static String MATCHING_RULES = "matching.rules";
    public final static String MATCHING_STRATEGY = "matching.strategy";
    /**
     * Stores the generated timeout, not a duration setting.
     */
    public final static String TIMEOUT = "timeout";     //typed property storing the generated timeout
}
