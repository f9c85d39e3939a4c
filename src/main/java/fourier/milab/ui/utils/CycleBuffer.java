/*
 * Fixed-capacity byte ring in which writeData copies bytes in at the write position and readData
 * copies them out from the read position, each wrapping to index 0 at the end of the array. mSize
 * counts the bytes held, capped at capacity on write and floored at zero on read. When a write
 * overflows, the oldest bytes are overwritten.
 */
package fourier.milab.ui.utils;

public class CycleBuffer {
    private byte[] mBuffer;
    private int mSize;
    private int mReadPosition;
    private int mWritePosition;
    private boolean alreadyUsed = false;
    public CycleBuffer(int size) {
        mSize = 0;
        mBuffer = new byte[size];
        mReadPosition = 0;
        mWritePosition = 0;
    }

    public void writeData(byte[] buffer){
        alreadyUsed = true;
        // A write that spills past the end is split in two, e.g. capacity 10, write position 7, 5
        // bytes: 3 go to indices 7..9, 2 go to 0..1, and the write position becomes 2.
        if (mBuffer.length - mWritePosition >= buffer.length) {
            System.arraycopy(buffer, 0, mBuffer, mWritePosition, buffer.length);
            mWritePosition += buffer.length;
        } else {
            int partBufferSize = mBuffer.length - mWritePosition;
            System.arraycopy(buffer, 0, mBuffer, mWritePosition, partBufferSize);
            int remainingBytes = buffer.length - partBufferSize;
            System.arraycopy(buffer, partBufferSize, mBuffer, 0, remainingBytes);
            mWritePosition = remainingBytes;
        }

        // A write that ends exactly at the array end leaves the position equal to the length, so
        // it is reset to keep it a valid index for the next write.
        if (mWritePosition == mBuffer.length) {
            mWritePosition = 0;
        }
        // With capacity 10, holding 8 and writing 5 gives a size of 10, not 13. When bytes are
        // overwritten, the read position moves to the oldest byte still held.
        if (mSize + buffer.length > mBuffer.length) {
            mReadPosition = mWritePosition;
        }
        mSize = Math.min(mSize + buffer.length, mBuffer.length);
    }

    public void readData(byte[] buffer){
        int size = buffer.length;
        // The read count is buffer.length and is split at the array end the same way as in
        // writeData, e.g. capacity 10, read position 8, reading 4 takes indices 8, 9, 0 and 1 and
        // leaves the position at 2.
        if (mBuffer.length - mReadPosition >= size) {
            System.arraycopy(mBuffer, mReadPosition, buffer, 0, size);
            mReadPosition += size;
        } else {
            int partBufferSize = mBuffer.length - mReadPosition;
            System.arraycopy(mBuffer, mReadPosition, buffer, 0, partBufferSize);
            int remainingBytes = size - partBufferSize;
            System.arraycopy(mBuffer, 0, buffer, partBufferSize, remainingBytes);
            mReadPosition = remainingBytes;
        }
        if (mReadPosition == mBuffer.length) {
            mReadPosition = 0;
        }
        // mSize drops by the number of bytes copied but never goes below zero.
        mSize = Math.max(mSize - size, 0);
    }

    public int size() {
        return mSize;
    }
}
