/* Stand-in for FlowUpdater's Fabric version builder (see FlowUpdater and IModLoaderVersion). */
package fr.flowarg.flowupdater.versions.fabric;

import fr.flowarg.flowupdater.versions.IModLoaderVersion;

public class FabricVersionBuilder {

    public FabricVersionBuilder withFabricVersion(String version) {
        return this;
    }

    public IModLoaderVersion build() {
        return new IModLoaderVersion() {};
    }
}
