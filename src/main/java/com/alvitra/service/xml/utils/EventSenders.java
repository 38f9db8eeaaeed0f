package com.alvitra.service.xml.utils;

import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.enums.StreamState;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.FileEvent;
import com.alvitra.sdo.event.StreamStateEvent;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sdo.file.FileMetaInfo;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.service.xml.enums.XMLStreamState;

import java.io.File;

/**
 * Static helpers that create an event from the factory under the given event ID and raise it
 * through the service context.
 */
public class EventSenders {

	/**
	 * Retrieve metadata for the specified file, add it into a FileEvent
	 * and raise the event.
	 * 
	 * @param file		- polled file
	 * @param factory	- an EventDatagramFactory instance
	 * @param ctx		- a ServiceContext instance
	 * @throws DatagramFactoryException
	 * @throws SDOException
	 * @throws SecurityViolationException
	 * @throws FabricEventSourceException
	 * @throws FabricEventException 
	 */
	public static void sendFileProcessedEvent(File file, EventDatagramFactory factory, ServiceContext ctx, String eventId)
			throws DatagramFactoryException, SDOException, SecurityViolationException, FabricEventSourceException, FabricEventException  {
		
		final FileMetaInfo fileInfo = new FileMetaInfo(file); 
		// The cast assumes eventId is registered as a FileEvent type; any other type throws
		// ClassCastException to the caller.
		final FileEvent event = (FileEvent) factory.createEvent(eventId);
		event.init(fileInfo);
		
		// The identity plugin is optional; without one the event is raised without
		// setDatagramIdentity being called.
		if(ctx.getIdentityPlugin() != null) {
			ctx.getIdentityPlugin().setDatagramIdentity(event);
		} 
		ctx.raiseEvent(event, 0);
		
	}
	
	/**
	 * Send an XMLStreamState event if configured.
	 * 
	 * @param state				 - stream state
	 * @param factory			 - an EventDatagramFactory instance
	 * @param ctx				 - a ServiceContext instance
	 * @param sendStreamState	 - configuration parameter
	 */
	public static void sendXMLStreamStateEvent(XMLStreamState state, EventDatagramFactory factory, ServiceContext ctx, boolean sendStreamState, String eventId)
	{
		try
		{
			// When the flag is off no event is created, so eventId is not used at all.
			if( sendStreamState )
			{
				final DataEvent event = (DataEvent) factory.createEvent(eventId);
				event.setData(state);
				
				ctx.raiseEvent(event, 0);
			}
		}
		catch(Exception e)
		{
			// Every failure, including a wrong event type in the cast, is printed and swallowed,
			// so callers never see an exception from this method.
			e.printStackTrace();
		}
	}
	
	/**
	 * Send an StreamStateEvent if configured.
	 * 
	 * @param state				 - stream state
	 * @param factory			 - an EventDatagramFactory instance
	 * @param ctx				 - a ServiceContext instance
	 * @param sendStreamState	 - configuration parameter
	 */
	public static void sendStreamStateEvent(StreamState state, EventDatagramFactory factory, ServiceContext ctx, boolean sendStreamState, String eventId)
	{
		try
		{
			if(sendStreamState)
			{
				// The cast requires eventId to map to a StreamStateEvent; a mismatch ends in the
				// catch below.
				final StreamStateEvent event = (StreamStateEvent) factory.createEvent(eventId);
				event.setStreamState(state);
				
				ctx.raiseEvent(event, 0);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

}
