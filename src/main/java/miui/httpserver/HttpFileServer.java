/*
 * Declares a server that exposes local files under relative paths, can be started and stopped, and
 * reports sending progress to a single listener.
 */
package miui.httpserver;

public interface HttpFileServer {
	String addLocalFile(String filePath, String relativePath);
	int removeFile(String relativePath);
    int removeAll();
    boolean start();
    void stop();
    void setListener(FileListener listener);

    public interface FileListener {
        void onSending(String relativePath, long totalSize, long sentSize, String mimeType, int percent);
    }
}
