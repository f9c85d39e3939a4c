/* Stand-in for iText 7's com.itextpdf.kernel.events.Event (iText is AGPL and not used): an event of a given type. */
package com.itextpdf.kernel.events;

public class Event {
    protected final String type;

    public Event(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
