package rensafen.typedef.transmitter;

import android.util.Log;

import java.util.ArrayList;

/**
 * Queue that stores Object of generic type
 *
 * @param <T> The generic type to be stored in the queue
 */
public class ObjectQueue<T> {
    private static final String TAG = ObjectQueue.class.getName();
    /**
     * Read position: items before this index have already been handed out but stay in the list, so
     * contains() still finds them until clear().
     */
    private int mObjectIndex = 0;
    private ArrayList<T> mObjectList;

    public ObjectQueue() {
        this.mObjectIndex = 0;
        this.mObjectList = new ArrayList<T>();
    }

    /**
     * Adding an object into queue
     */
    public void inQueue(T object) {
        mObjectList.add(object);
        Log.d(TAG, "inqueue:" + mObjectIndex);
    }

    /**
     * Obtaining the next object(based on rank) in the queue
     * and then moving the read position past it
     */
    public T outQueue() {
        if (isQueueEmpty()) {
            return null;
        }
        T obj = mObjectList.get(mObjectIndex);
        mObjectIndex += 1;
        Log.d(TAG, "outQueue:" + mObjectIndex);

        return obj;
    }

    public boolean isQueueEmpty() {
        // Empty once the read position reaches the list end; clear() resets both so they stay in
        // step.
        return mObjectList.size() == mObjectIndex;
    }

    public void clear() {
        mObjectList.clear();
        mObjectIndex = 0;
    }

    public boolean contains(T object) {
        return mObjectList.contains(object);
    }
}
