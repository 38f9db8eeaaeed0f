/*
 * Wraps a SOAP body string in a data event, and returns that string as the data for
 * acknowledgement.
 */
package com.alvitra.service.ws.evSink.sdo.event;

import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;

public class SoapEnvelope extends IAbstractDataEvent {
	private String body = null;

	public SoapEnvelope() {
		super();
		this.serialVersionUID = 9974000000302030L;
	}

	public SoapEnvelope(String soapBody) {
		this();
		setSoapBody(soapBody);
	}

	public String getSoapBody() {
		return body;
	}

	public void setSoapBody(String body) {
		// The new body is ignored once isCoalesced() reports true, so the earlier value stays.
		if (!isCoalesced())
			this.body = body;
	}

	protected Object getDataForAcknowledgement() throws SecurityViolationException, SDOException {
		return this.getSoapBody();
	}

	protected Object getAcknowledgementData() throws SecurityViolationException, SDOException {
		return null;
	}
}
