// Stand-in for the maker's cloud storage transfer SDK (KssDef): block/chunk sizes, network kinds, results, progress callback.
package cn.sybedor.kss;

public class KssDef {
    /** Files go up in blocks of this size; the last block may be shorter. */
    public static final int BLOCKSIZE = 4 * 1024 * 1024;
    /** Smallest piece written or read between two progress reports. */
    public static final int CHUNKSIZE_MIN = 64 * 1024;

    public enum NetState {
        Wifi, MN3G, MN2G
    }

    public enum KssAPIResult {
        OK, Cancel, NetTimeout, SpaceOver, NeedRequest, Error, ServerDenyReadOnly, DataCorrupted
    }

    public interface OnUpDownload {
        /** Told the bytes moved since the last call; returning false cancels the transfer. */
        boolean OnTransData(int transLen);
    }
}
