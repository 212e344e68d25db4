package vpn.service;

/**
 * What a SessionFactory makes from a VPN service's event: the recorded event, if any.
 */
public interface ConfigParser {
}
