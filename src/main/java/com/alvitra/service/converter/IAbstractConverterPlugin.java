package com.alvitra.service.converter;

import com.alvitra.sef.service.ServiceContext;

/**
 * An abstract converter is an abstract class that can be associated with each 
 * plugin's parent service.
 * 
 */
abstract public class IAbstractConverterPlugin<TFrom, TTo> implements IConverterPlugin<TFrom, TTo>
{
	/**
	 * Stays null until setService is called, and inRuntime reports test-time context for as long
	 * as it is null.
	 */
	private ServiceContext parentService = null; // Parent service context

	/**
	 * Both formats start at 1 and are stored exactly as given; no range check is made on either.
	 */
	private int  inboundFormat = 1;
	private int  outboundFormat = 1;

	/** Descriptor template */
	private String DescriptorTemplate;

	/**
	 * These fields are public, so they can change directly as well as through their accessors.
	 */
	public String Version = "";
	
	public String Vendor = "";

	public boolean isBatchParser = false;

	public boolean requiresControlEvents = false;

	public boolean requiresStartEndEvents = false;

	public boolean hasWizard = false;
	
	public boolean usesTemplate = false;
	

	/**
	 * Set the parent service.
	 * @param service Owner service.
	 */
	public void setService(ServiceContext service)
	{
		this.parentService = service;
	}


	/**
	 * Whether converter is in runtime?
	 *
	 * @return TRUE, if converter is running in the run-time context, or FALSE if
	 * converter operates in test-time context.
	 */
	public boolean inRuntime()
	{
		// Only the presence of a parent service tells runtime from test-time context.
		if ( parentService == null )
			return false;

		return true;
	}


	/**
	 * Get parent service.
	 * @return Owner service.
	 */
	public ServiceContext getService()
	{
		return parentService;
	}


	/**
	 * Set descriptor template.
	 * @param templateDoc Descriptor template document.
	 */
	public void setDescriptorTemplate(String templateDoc)
	{
		this.DescriptorTemplate = templateDoc;
	}


	/**
	 * Get descriptor template.
	 * @return Descriptor template document.
	 */
	public String getDescriptorTemplate()
	{
		return this.DescriptorTemplate;
	}

	/**
	 * Set Version
	 */
	public void setVersion (String ver)
	{
		this.Version = ver;
	}
	
	/**
	 * Return Version
	 */
	public String getVersion()
	{
		return this.Version;
	}
	
	/**
	 * Set Vendor
	 */
	public void setVendor (String ven)
	{
		this.Vendor = ven;
	}
	
	/**
	 * Return Vendor
	 */
	public String getVendor()
	{
		return this.Vendor;
	}

	
	/**
	 * Set Inbound Data Format
	 */
	public void setInboundFormat (int type)
	{
		this.inboundFormat = type;
	}
	
	/**
	 * Return Inbound Data type
	 */
	public int getInboundFormat()
	{
		return this.inboundFormat;
	}
	

	/**
	 * Set Outbound Data type
	 */
	public void setOutboundFormat (int type)
	{
		this.outboundFormat = type;
	}
	
	/**
	 * Return Outbound Data type
	 */
	public int getOutboundFormat()
	{
		return this.outboundFormat;
	}
}
