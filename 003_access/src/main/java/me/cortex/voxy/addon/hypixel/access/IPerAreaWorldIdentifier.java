/*
 * Declares a paired setter and getter for a string sub-identifier on implementing objects.
 */
package me.cortex.voxy.addon.hypixel.access;

public interface IPerAreaWorldIdentifier {
    void setSubId(String subId);
    String getSubId();
}
