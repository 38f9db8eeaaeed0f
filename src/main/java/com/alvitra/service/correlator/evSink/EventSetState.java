package com.alvitra.service.correlator.evSink;

/**
 * <table width="100%" border="0" cellpadding="6" cellspacing="0">
 * <p/>
 * <tr>
 * <td width="33%">Package:</td>
 * <td>com.alvitra.service.correlator.evSink</td>
 * </tr>
 * <tr>
 * <td width="33%">Schedule:</td>
 * <td>inherits</td>
 * </tr>
 * <tr>
 * <td width="33%">Object Name:</td>
 * <td>EventSetState</td>
 * </tr>
 * <table>
 * <p/>
 * The EventSetState enumeration defines possible internal state values of
 * event correlation subsystem. These values are relatively descriptive and
 * cannot be observed by user directly.
 */
public enum EventSetState {
    /**
     * The correlator is in null state and means that correlation loop has not started.
     * The initial state of correlator.
     */
    NULL,
    /**
     * None completed transactions found in event collector
     */
    INCOMPLETE,
    /**
     * A new event(s) were added for an existing incomplete transaction
     */
    MODIFIED,
    /**
     * A completion event added for an existing incomplete transaction
     */
    COMPLETE
}
