/*
 * Base for events that carry an RfQosData source. The constructor stores it, and callers can later
 * replace it through the public field.
 */
package app.events2;

public abstract class SourcedEvent extends DbEvent {
	public SourcedEvent(RfQosData source, int type) {
		super(type);
        this.source = source;
	}
	
	public RfQosData source;	
}
