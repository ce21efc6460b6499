/* Stand-in for FlowUpdater's DownloadList (see FlowUpdater): only the progress counts. */
package fr.flowarg.flowupdater.download;

public class DownloadList {

    public static class DownloadInfo {
        private final long totalToDownloadFiles;
        private final long downloadedFiles;

        public DownloadInfo(long totalToDownloadFiles, long downloadedFiles) {
            this.totalToDownloadFiles = totalToDownloadFiles;
            this.downloadedFiles = downloadedFiles;
        }

        public long getTotalToDownloadFiles() { return totalToDownloadFiles; }
        public long getDownloadedFiles() { return downloadedFiles; }
    }
}
