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
 * <td>MatchStrategy</td>
 * </tr>
 * <table>
 * <p/>
 * Strategies for matching events in the event collector.
 */


public enum MatchStrategy {
    /**
     * Wait for a matched set indefinitely
     */
    INFINITE_WAIT,
    /**
     * Issue incomplete timeout even if no activity within the event collector is detected.
     * and keep issuing similar timeout events until the every event currently in the
     * event collector matches or no longer matches and timed out.
     */
    REPEATING_TIMER,
    /**
     * Issue incomplete timeout event if no activity within the event collector is detected (same as REPEATING_TIMER).
     * However, each event in the event collector generates a unique timeout event and does not attempt to match.
     * additional events in the collector and generate incomplete timeout events for each event individually.  
     */
    TRIGGERED_TIMER
}
