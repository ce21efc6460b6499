/* Stand-in for FlowUpdater's update steps (see FlowUpdater). */
package fr.flowarg.flowupdater.download;

public enum Step {
    READ, DL_LIBS, DL_ASSETS, EXTRACT_NATIVES, MOD_LOADER, MODS, EXTERNAL_FILES, END
}
