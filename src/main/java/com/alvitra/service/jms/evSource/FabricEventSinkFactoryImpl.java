package com.alvitra.service.jms.evSource;

import com.alvitra.sdo.FabricEventSinkFactory;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.FabricEventSinkException;

/**
 * The FabricEventSinkFactoryImpl extends FabricEventSinkFactory to expose
 * protected Reset method.
 *
 * @custom.component-description Exposes protected Reset method.
 * @custom.status prototype
 * @custom.graphic Component.gif
 * @custom.isSingleton <no value entered>
 */
class FabricEventSinkFactoryImpl extends FabricEventSinkFactory {

    /**
     * Widens access to the inherited protected reset so classes in this package can call it.
     * QueueReader calls it on each deserialized event before dispatch.
     */
    protected static void reset( ImmutableEventDatagram event ) throws FabricEventSinkException {

        FabricEventSinkFactory.reset( event );
    }

}
