/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.service.osf.eim;

public class EventIdentity {
    public String eventGroupId;
    public byte[] correlationId;
    public String eventKey;
}
