/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.service.osf.config;

import java.util.List;

import com.alvitra.service.osf.evh.EventHandler;

public interface EventHandlersConfiguration {
    List<EventHandler> getEventHandlers();
}
