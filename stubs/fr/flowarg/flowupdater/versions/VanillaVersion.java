/* Stand-in for FlowUpdater's vanilla version (see FlowUpdater): the game version's name. */
package fr.flowarg.flowupdater.versions;

public class VanillaVersion {

    private final String name;

    private VanillaVersion(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static class VanillaVersionBuilder {
        private String name;

        public VanillaVersionBuilder withName(String name) {
            this.name = name;
            return this;
        }

        public VanillaVersion build() {
            return new VanillaVersion(name);
        }
    }
}
