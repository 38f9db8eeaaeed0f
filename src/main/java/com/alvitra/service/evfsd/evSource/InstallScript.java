/*
 * Command-line entry point that registers the file state change event prototype in the runtime and
 * then ends the JVM. Each register method checks whether a prototype already exists under its
 * event id and removes it if so. It then looks up a semantic type by name, creates a new event
 * instance of that type and adds it under the id. main calls only the state change method.
 */
package com.alvitra.service.evfsd.evSource;

import com.alvitra.repository.types.SemanticType;
import com.alvitra.repository.types.TypeNamingException;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.FileEvent;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.mf.admin.SemanticTypeCache;
import com.alvitra.sef.security.SecurityManagerException;

import java.util.ArrayList;

/**
 * Class used to register event prototypes for script.
 *
 */
public class InstallScript {
	
	public static void main( String[] arg) throws DatagramFactoryException, TypeNamingException, SDOException, SecurityViolationException, SecurityManagerException
	{
		// The runtime singleton supplies the prototype factory and the semantic type cache used
		// below.
		RuntimeContext ctx  = RuntimeContext.getInstance();
		
		registerFileStateChangeNotification(ctx);
		
		// Reached only when registration did not throw. System.exit ends the JVM even if the
		// runtime started non-daemon threads.
		System.exit(0);
	}
	
	
	
	/**
	 *  Registers the file state change event prototype, replacing any existing one.
	 * 
	 * @param ctx RuntimeContext currently used in this
	 * 
	 * @throws DatagramFactoryException 
	 * @throws TypeNamingException 
	 * @throws SecurityViolationException 
	 * @throws SDOException 
	 */
	private static void registerFileStateChangeNotification(RuntimeContext ctx) 
		throws DatagramFactoryException, TypeNamingException, SDOException, SecurityViolationException
	{
		ctx.getDatagramFactoryManager().getPrototypeCache();
        
		EventDatagramFactory eventDatagramFactory = EventDatagramFactory.getInstance();
		
		String eventId = "event.file.StateChange";
		
		// Existence is checked first, so the removal step runs only when a prototype is already
		// registered under this id.
		if(ctx.getDatagramPrototypeFactory().existsEventId(eventId))
		{
			System.out.println("Start to remove "+ eventId +" prototype from cache");
			
			ctx.getDatagramPrototypeFactory().removeEventPrototype(eventId);
			
			System.out.println("Finish to remove "+ eventId +" prototype from cache");
		}
		
		System.out.println("Start to add "+ eventId +" prototype to cache");
		
		SemanticTypeCache typeCache = ctx.getSemanticTypeCache();
		
		// Removal comes before this lookup, so if the lookup, the instance creation or the cast
		// throws, the event id is left without any prototype.
		SemanticType type = typeCache.lookupSemanticType("FileEvent");
		
        FileEvent prototypeEvent = (FileEvent) eventDatagramFactory.newEventInstance(type);
        
        // The file event prototype is added through addEventPrototype, while the snapshot method
        // below uses addDataEventPrototype.
        ctx.getDatagramPrototypeFactory().addEventPrototype(eventId, prototypeEvent);
        
        System.out.println("Finish to add "+ eventId +" prototype to cache");
	}
	
	
	/**
	 *  Registers the directory snapshot event prototype, replacing any existing one.
	 * 
	 * @param ctx RuntimeContext currently used in this
	 * 
	 * @throws DatagramFactoryException 
	 * @throws TypeNamingException 
	 * @throws SecurityViolationException 
	 * @throws SDOException 
	 */
	private static void registerDirectoryNotification(RuntimeContext ctx) throws DatagramFactoryException, TypeNamingException, SDOException, SecurityViolationException
	{
		ctx.getDatagramFactoryManager().getPrototypeCache();
        
		EventDatagramFactory eventDatagramFactory = EventDatagramFactory.getInstance();
		
		String eventId = "event.directory.Snapshot";
		
		if(ctx.getDatagramPrototypeFactory().existsEventId(eventId))
		{
			System.out.println("Start to remove "+ eventId +" prototype from cache");
			
			ctx.getDatagramPrototypeFactory().removeEventPrototype(eventId);
			
			System.out.println("Finish to remove "+ eventId +" prototype from cache");
		}
		
        System.out.println("Start to add "+ eventId +" prototype to cache");
		
		SemanticTypeCache typeCache = ctx.getSemanticTypeCache();
		
		// The type looked up here decides the class of the new instance. The cast to DataEvent
		// below throws ClassCastException if the two do not match.
		SemanticType type = typeCache.lookupSemanticType("DataEvent");
		
        DataEvent prototypeEvent = (DataEvent) eventDatagramFactory.newEventInstance(type);
        
        // The prototype carries an empty list as its data, so events built from it start with no
        // entries.
        prototypeEvent.setData(new ArrayList());
        
        ctx.getDatagramPrototypeFactory().addDataEventPrototype(eventId, prototypeEvent);
        
        System.out.println("Finish to add "+ "event.file.StateChange" +" prototype to cache");
	}

}
