package io.fabric.sdk.android;

/**
 * Stand-in for the Fabric SDK (not served by any registry): a kit handed to Fabric.with.
 */
public abstract class Kit {
}
