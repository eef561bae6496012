// Stand-in for the Fabric SDK (not served by any registry): the base type of a kit passed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
