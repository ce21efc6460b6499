/* Stand-in for FlowUpdater's progress callback (see FlowUpdater). */
package fr.flowarg.flowupdater.download;

public interface IProgressCallback {
    void step(Step step);
    void update(DownloadList.DownloadInfo info);
}
