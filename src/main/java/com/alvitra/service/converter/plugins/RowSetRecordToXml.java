/*
 * Extracts one cell from a RowSet and wraps it, as XML text, in an XMLEvent. init must run before
 * invoke: it reads the row and column indexes from the service properties, takes the outgoing
 * event id from the first registered event handler, and registers an XMLEvent prototype under that
 * id. invoke then creates the event from that id, moves the row set to the configured row and
 * copies the chosen column's value into the event.
 */
package com.alvitra.service.converter.plugins;

import com.alvitra.Trace;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.XMLEvent;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.service.converter.ConverterPluginException;
import com.alvitra.service.converter.IAbstractConverterPlugin;
import com.alvitra.service.osf.config.ConfigurationObject;
import com.alvitra.service.osf.config.EventHandlersConfiguration;
import com.alvitra.service.osf.config.ServiceConfigurationProperties;
import com.alvitra.service.osf.evh.EventHandler;

import java.util.List;

import javax.swing.JDialog;

public class RowSetRecordToXml extends IAbstractConverterPlugin<RowSet, XMLEvent>
{

	/**
	 * Set only by init, from the first handler's response event id; invoke passes it to the
	 * factory.
	 */
	private String eventId = null;
	public static final String ROW_INDEX = "row.index";
	public static final String COLUMN_INDEX = "column.index";
	
	private int rowIndex = 0;
	private int columnIndex = 0;

	public RowSetRecordToXml()
	{
		super();
	}

	@Override
	public XMLEvent invoke(RowSet rowSet) throws ConverterPluginException
	{
		try
		{
			EventDatagramFactory factory = EventDatagramFactory.getInstance();
			// The event is created before the row set is checked, so a missing prototype is
			// reported even when the row set is null.
			XMLEvent event = (XMLEvent)factory.createEvent(eventId);
			if(event == null)
			{
				throw new ConverterPluginException("Unable to create outgoing event [" + eventId + "]. " +
					"Please check that corresponding prototype exists.");
			}
			if(rowSet == null)
			{
				throw new ConverterPluginException("Unable to handle request. Incoming RowSet is NULL.");
			}
			if(!rowSet.absolute(rowIndex))
			{
				throw new ConverterPluginException("Incoming RowSet does not have row with '" + rowIndex + "' index.");
			}
			Object record = rowSet.getObject(columnIndex);
			// Only String values are accepted; a null, a number or any other type in the cell
			// fails the conversion.
			if( (record != null) && (record instanceof String) )
			{
				event.setXML((String)record);
			}
			else 
			{
				throw new ConverterPluginException("Can't extract value from column " + columnIndex + ".");
			}
			return event;
		}
		catch(Exception error)
		{
			// Every failure, including the plugin's own exceptions thrown above, is logged and
			// then wrapped again in a new ConverterPluginException.
			Trace.logException(this, error, true);
			throw new ConverterPluginException(error);
		}
	}
	
	@Override 
	public void launchWizard(JDialog parentDialog)
	{
	}

	@Override 
	public void init() throws ConverterPluginException
	{
		ConfigurationObject sco = super.getService().getServiceConfiguration();
		ServiceConfigurationProperties props = sco.getServiceConfigurationProperties();
		
		try
		{
			// Get the index of the row which record value will be extracted from the RowSet
			if(props.hasProperty(ROW_INDEX))
			{
				// Presence is checked in the configuration properties, but the value is read
				// through the service lookup. A non-numeric value throws NumberFormatException,
				// which the last catch wraps.
				rowIndex = Integer.parseInt(getService().lookupStringProperty(ROW_INDEX));
			}
			else
			{
				throw new ConverterPluginException("Row number should be specified for the plugin.");
			}
			
			// Get the index of the column which record value will be extracted from the RowSet
			if(props.hasProperty(COLUMN_INDEX))
			{
				columnIndex = Integer.parseInt(getService().lookupStringProperty(COLUMN_INDEX));
			}
			else
			{
				throw new ConverterPluginException("Column number should be specified for the plugin.");
			}
				
			getService().logInfo("Record to be extracted from RowSet: rowIndex = " + rowIndex 
				+ "; columnIndex = " + columnIndex);
			
			// Get the outgoing message EventId. It should be registered as converter handler's response eventId
			EventHandlersConfiguration handlersRegistry = (EventHandlersConfiguration)sco;
			List<EventHandler> handlers = handlersRegistry.getEventHandlers();
			if(handlers.size() == 0)
			{
				throw new ConverterPluginException("At least one event handler should be registred on the converter.");
			}
			// Only the first handler is consulted. It must target the convert method, otherwise no
			// event id can be derived.
			EventHandler handler = handlers.get(0);
			if( (handler == null) || (!handler.getMethodName().equals("convert")) )
			{
				throw new ConverterPluginException("Can't get the eventId for outgoing XmlEvent.");
			}
			eventId = handler.getResponseEventId();
			if(eventId == null)
			{
				throw new ConverterPluginException("Outgoing message EventId should be specified.");
			}
			// The outgoing XMLEvent's prototype: nothing else registers one for the converter's response id.
			SDOUtils.addEventPrototype(XMLEvent.class.getSimpleName(), eventId);
			getService().logInfo("Outgoing message eventId = '" + eventId + "'.");
		}
		catch( ConverterPluginException error )
		{
			// Rethrown unchanged so that the configuration messages above are not wrapped.
			throw error;
		}
		catch( Exception error )
		{
			throw new ConverterPluginException(error);
		}
	}
	
	@Override 
	public void start()
	{
	}

	@Override 
	public void stop()
	{
	}
	
}
