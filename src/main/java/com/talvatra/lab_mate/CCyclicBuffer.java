/*
 * A fixed 1,000,000-byte ring buffer that sits between received serial bytes and the parser.
 * writeData appends at the write index and wraps at the end of the array. readData hands out at
 * most 20 KiB per call from the read index, goBack rewinds that index so bytes can be read again,
 * and clearCyclicCBuffer empties the buffer and raises a flag that isBufferClearedSinceLastCheck
 * reports. The two indices and the byte count are shared state; every method that changes them is
 * synchronized, but getTotalBytesInBuffer reads the count without the lock.
 */
package com.talvatra.lab_mate;

class CCyclicBuffer
{
    private static final String TAG = CCyclicBuffer.class.getCanonicalName();
    private byte[] m_SerialBuffer ;
    private byte[] m_DataReadBuffer ;
    /**
     * Capacity of the ring; a write that would hold more than this many unread bytes is rejected
     * whole.
     */
    private int m_CyclicBufferSize=1000000;
    /**
     * Upper bound on one readData call; larger requests are clamped to it.
     */
    private int m_ReadBufferSize=20*1024;

    private int m_ReadBufferIndex;
    private int m_WriteBufferIndex;
    private int m_TotalBytesInBuffer = 0;

    /**
     * Starts true so the first check after construction reports a clear.
     */
    private boolean isBufferedCleared = true;

    CCyclicBuffer()
    {
        m_SerialBuffer = new byte[m_CyclicBufferSize];
        m_DataReadBuffer = new byte[m_ReadBufferSize];

        clearCyclicCBuffer();
    }

    int getTotalBytesInBuffer()
    {
        return m_TotalBytesInBuffer;
    }

    /**
     * Returns null when size is zero or less, or larger than the unread count. Otherwise it copies
     * min(size, 20480) bytes into the one shared read array and returns that array, so the caller
     * must use the data before the next read overwrites it. For example, size 30000 with 40000
     * stored copies 20480 bytes and leaves 19520.
     */
    synchronized byte [] readData (int size)
    {
        if(size>m_TotalBytesInBuffer)
            return null;

        if(size<=0)
            return null;

        int temp=size;
        if(temp>m_ReadBufferSize)
            temp=m_ReadBufferSize;


        // With the write index ahead of the read index the unread bytes lie in one contiguous run.
        if(m_WriteBufferIndex>m_ReadBufferIndex)
        {
            System.arraycopy(m_SerialBuffer,m_ReadBufferIndex,m_DataReadBuffer,0,temp);
            m_ReadBufferIndex+=temp;
            m_TotalBytesInBuffer -=temp;
            return m_DataReadBuffer;
        }
        else
        {
            // Otherwise the unread bytes may wrap. firstPartSize is what lies before the array
            // end: with the read index at 999,990 and 30 bytes wanted, 10 come from the end and 20
            // from index 0, and the read index ends at 20.
            int firstPartSize= Math.min(temp, m_CyclicBufferSize-m_ReadBufferIndex);

            if (temp > firstPartSize)
            {
                System.arraycopy(m_SerialBuffer, m_ReadBufferIndex, m_DataReadBuffer, 0, firstPartSize);
                int secondPartStart = firstPartSize;
                int secondPartSize = temp - firstPartSize;
                m_ReadBufferIndex = 0;
                System.arraycopy(m_SerialBuffer, m_ReadBufferIndex, m_DataReadBuffer, secondPartStart, secondPartSize);
                m_ReadBufferIndex += secondPartSize;
                m_TotalBytesInBuffer -= temp;

                return m_DataReadBuffer;
            } else
            {
                System.arraycopy(m_SerialBuffer, m_ReadBufferIndex, m_DataReadBuffer, 0, temp);
                m_ReadBufferIndex += temp;
                m_TotalBytesInBuffer -= temp;
                return m_DataReadBuffer;
            }
        }
    }

    /**
     * Peeks at size bytes from the current read index into a fresh array; it neither moves the
     * index nor changes the count, and it copies one contiguous run without wrapping.
     */
    synchronized byte [] readData2(int size)
    {
        byte returnedArray []= new byte[size];

        System.arraycopy(m_SerialBuffer,m_ReadBufferIndex,returnedArray,0,size);

        return returnedArray;
    }

    /**
     * Un-reads size bytes by moving the read index back and adding them to the count. If the index
     * is smaller than size it only rewinds to 0 and returns false: index 5 with size 8 gives index
     * 0, count plus 5.
     */
    synchronized boolean goBack(int size)
    {
        if(m_ReadBufferIndex<size)
        {
            m_TotalBytesInBuffer+=m_ReadBufferIndex;
            m_ReadBufferIndex=0;
            return false;
            // should never happen
        }
        m_TotalBytesInBuffer+=size;

        m_ReadBufferIndex-=size;
        return true;
    }

    /**
     * Non-positive counts and null input are ignored yet still report COMM_OK. An input array
     * shorter than the count, or a write that would exceed capacity, returns an error and writes
     * nothing.
     */
    synchronized EnumCommFailedReason writeData (int nbersOfBytesRead, byte[] inputDataBuffer)
    {
        if ((nbersOfBytesRead > 0) && (inputDataBuffer != null))
        {
            if (inputDataBuffer.length<nbersOfBytesRead)
                return EnumCommFailedReason.COMM_FAILED_WRITE_DATA_BUFFER_TOO_SMALL;
            if(m_TotalBytesInBuffer+nbersOfBytesRead>m_CyclicBufferSize)
            {
                return EnumCommFailedReason.COMM_FAILED_WRITE_DATA_BUFFER_OVERRUN;
            }

            // When the read index is not ahead, free space runs to the array end and then
            // continues at 0: write index 999,995 with 12 bytes puts 5 at the end and 7 at the
            // start, leaving the write index at 7.
            if(m_ReadBufferIndex<=m_WriteBufferIndex)
            {
                int firstPartSize= Math.min(nbersOfBytesRead, m_CyclicBufferSize-m_WriteBufferIndex);
                System.arraycopy(inputDataBuffer,0,m_SerialBuffer,m_WriteBufferIndex,firstPartSize);

                if (nbersOfBytesRead > firstPartSize)
                {
                    int secondPartStart = firstPartSize;
                    int secondPartSize = nbersOfBytesRead - firstPartSize;
                    m_WriteBufferIndex = 0;
                    System.arraycopy(inputDataBuffer, secondPartStart, m_SerialBuffer, m_WriteBufferIndex, secondPartSize);
                    m_WriteBufferIndex += secondPartSize;
                    m_TotalBytesInBuffer += nbersOfBytesRead;

                } else
                {
                    m_WriteBufferIndex += nbersOfBytesRead;
                    m_TotalBytesInBuffer += nbersOfBytesRead;

                }
                return EnumCommFailedReason.COMM_OK;
            }
            else
            {
                // m_WriteBufferIndex < m_ReadBufferIndex
                System.arraycopy(inputDataBuffer, 0, m_SerialBuffer, m_WriteBufferIndex,nbersOfBytesRead);
                // Here the free space lies between the write and read indices. The capacity check
                // above keeps the write index plus the count at or below the read index, so no
                // unread byte is overwritten.
                m_WriteBufferIndex += nbersOfBytesRead;
                m_TotalBytesInBuffer += nbersOfBytesRead;

                return EnumCommFailedReason.COMM_OK;

            }
        }
        return EnumCommFailedReason.COMM_OK;
    }

    /**
     * Resets only the indices and the count; the byte arrays keep their contents.
     */
    synchronized void clearCyclicCBuffer()
    {
        m_ReadBufferIndex=0;
        m_WriteBufferIndex=0;
        m_TotalBytesInBuffer=0;
        // Note: do not clear values in Read ArrayBuffer as they may be used after exiting this function
        isBufferedCleared = true;
    }

    /**
     * True when a clear happened since the flag was last consumed. Only a true condition consumes
     * the flag, so passing false just peeks.
     */
    synchronized boolean isBufferClearedSinceLastCheck(boolean condition)
    {
        boolean result = false;
        if (isBufferedCleared) {
            result = true;
            if (condition)
                isBufferedCleared = false;
        }

        return result;
    }


    /**
     * Drops both arrays; any later read or write on this object throws NullPointerException, so
     * this must be its last call.
     */
    void clean() {
        m_SerialBuffer = null;
        m_DataReadBuffer = null;
    }
}
