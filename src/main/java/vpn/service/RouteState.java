/*
 * Mutable result fields that the builder helpers fill in while they configure routes.
 */
package vpn.service;

public class RouteState {
    public String statusMessage = "";
    public String failureReason = null;
    public boolean trafficAllowed = false;
}
