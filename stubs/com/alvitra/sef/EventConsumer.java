/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sef;

/** A consumer of one event id on a fabric connection; a plain one delivers on the raiser's thread from its creation on. */
public interface EventConsumer {
}
