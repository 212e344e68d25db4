/*
 * Abstract callback with one hook, onInit, for subclasses to implement.
 */
package vpn.service;

public abstract class InitCallback {
    public abstract void onInit();
}
