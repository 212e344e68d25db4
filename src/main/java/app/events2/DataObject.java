package app.events2;

/**
 * Base of the data objects the events carry.
 */
public abstract class DataObject {
}
