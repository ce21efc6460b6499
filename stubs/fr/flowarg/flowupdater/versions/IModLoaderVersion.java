/*
 * Stand-in for FlowUpdater's mod loader version (see FlowUpdater). A loader cannot be installed
 * here, so the stand-in only notes that one was asked for.
 */
package fr.flowarg.flowupdater.versions;

public interface IModLoaderVersion {
}
