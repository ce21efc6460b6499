/* Stand-in for FlowUpdater's NeoForge version builder (see FlowUpdater and IModLoaderVersion). */
package fr.flowarg.flowupdater.versions.neoforge;

import fr.flowarg.flowupdater.versions.IModLoaderVersion;

public class NeoForgeVersionBuilder {

    public NeoForgeVersionBuilder withNeoForgeVersion(String version) {
        return this;
    }

    public IModLoaderVersion build() {
        return new IModLoaderVersion() {};
    }
}
