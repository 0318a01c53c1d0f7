// Stand-in for the maker's cloud storage transfer SDK (KssUpload): uploads a stream in blocks and returns what the commit needs.
package cn.sybedor.kss;

import java.io.InputStream;
import java.util.List;

public interface KssUpload {

    /** What the file service answered when the upload was requested. */
    interface RequestUploadInfo {
        enum RequestUploadState {
            NeedUpload, FileExisted
        }

        RequestUploadState getRequestUploadState();

        /** Where the blocks are sent, one POST per block with its index. */
        String getUploadUrl();

        /** Opaque text that the commit hands back to the file service. */
        String getFileMeta();
    }

    /** The file meta and, per block in order, the commit meta the storage node answered. */
    class UploadResult {
        private final String mFileMeta;
        private final List<String> mBlockCommitMetas;

        public UploadResult(String fileMeta, List<String> blockCommitMetas) {
            mFileMeta = fileMeta;
            mBlockCommitMetas = blockCommitMetas;
        }

        public int getBlockCount() {
            return mBlockCommitMetas.size();
        }

        public String getBlockCommitMeta(int index) {
            return mBlockCommitMetas.get(index);
        }

        public String getFileMeta() {
            return mFileMeta;
        }
    }

    void init(RequestUploadInfo info, KssDef.OnUpDownload listener, KssDef.NetState netState);

    KssDef.KssAPIResult upload(InputStream in);

    /** Null until an upload has finished with OK. */
    UploadResult getCommitInfo();

    /** Aborts a transfer still running; the object is not used afterwards. */
    void terminal();
}
