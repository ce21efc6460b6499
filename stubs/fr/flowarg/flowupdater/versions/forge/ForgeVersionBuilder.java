/* Stand-in for FlowUpdater's Forge version builder (see FlowUpdater and IModLoaderVersion). */
package fr.flowarg.flowupdater.versions.forge;

import fr.flowarg.flowupdater.versions.IModLoaderVersion;

public class ForgeVersionBuilder {

    public ForgeVersionBuilder withForgeVersion(String version) {
        return this;
    }

    public IModLoaderVersion build() {
        return new IModLoaderVersion() {};
    }
}
