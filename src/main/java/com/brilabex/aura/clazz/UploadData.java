package com.brilabex.aura.clazz;

/**
 * One chunk of an upload; the engine fills it in GetUploadData.
 */
public class UploadData {
    private byte[] mData = new byte[0];
    private int mSize = 0;
    private boolean mEnd = false;

    public byte[] getData() {
        return mData;
    }

    public int getSize() {
        return mSize;
    }

    public boolean isEnd() {
        return mEnd;
    }
}
