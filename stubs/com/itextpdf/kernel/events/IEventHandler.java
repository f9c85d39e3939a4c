/* Stand-in for iText 7's com.itextpdf.kernel.events.IEventHandler (iText is AGPL and not used): receives the
   document events it was registered for. */
package com.itextpdf.kernel.events;

public interface IEventHandler {
    void handleEvent(Event event);
}
