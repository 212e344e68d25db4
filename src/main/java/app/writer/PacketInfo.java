package app.writer;

/**
 * Base of the parsed transport headers (TCP, UDP) that a session keeps beside the IP header.
 */
public abstract class PacketInfo {
}
