// Stand-in for the maker's cloud storage transfer SDK (KPDownloadTransControl): the local file a download writes to.
package cn.sybedor.kss.implement;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class KPDownloadTransControl {
    private RandomAccessFile mFile;

    /** overwrite empties the file first; otherwise the bytes are added at its end. */
    public void init(File file, boolean overwrite) throws IOException {
        mFile = new RandomAccessFile(file, "rw");
        if (overwrite) {
            mFile.setLength(0);
        } else {
            mFile.seek(mFile.length());
        }
    }

    void write(byte[] buffer, int offset, int length) throws IOException {
        mFile.write(buffer, offset, length);
    }

    public void close() throws IOException {
        if (mFile != null) {
            mFile.close();
            mFile = null;
        }
    }
}
