package com.talvatra.lab_mate;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Turns an Intel-HEX-style text file into space-separated hex strings, one per packet of at least
 * packetSize data bytes.
 */
class DfuUpdate_hexParser {
    private static DfuUpdate_hexParser m_instance = null;
    private static final byte ASCII_COLON = 58;
    private DfuUpdate_hexParser() {
    }
    static synchronized DfuUpdate_hexParser getInstance() {
        if (m_instance==null) {
            m_instance = new DfuUpdate_hexParser();
        }
        return m_instance;
    }
    //////////////////////////////////////////////////////////
    private class hexFileProperties {
        static final int PARSE_FAILED = -2;
        static final int EOF = -1;
        static final int HAS_MORE_DATA = 0;
        /**
         * Read position in bArr; each record advances it by 1 + 2 per byte plus 2 for the line
         * end.
         */
        int fileIndex = 0;
        //
        byte[] bArr;
        // recored's fields
        byte currentByte;
        String Data;
        int address;
        byte byteCount;
        byte checkSum;
        byte recordType;
        //
        int parseNextLine() {
            // EOF only when the cursor lands exactly on or past the end; a truncated record
            // instead overruns bArr and throws ArrayIndexOutOfBoundsException.
            if (fileIndex >= bArr.length) {
                return EOF;
            }

            // the line must start with ASCII ':'
            currentByte = bArr[fileIndex++];
            if (currentByte!=ASCII_COLON) {
                return PARSE_FAILED;
            }

            // we are on the begining of the line
            // first duo is the data byte count
            byteCount = getNextHexDuo();

            // next duo is the HIGH byte of the ADDRESS
            byte addrHigh = getNextHexDuo();
            // next duo is the LOW byte of the ADDRESS
            byte addrLow = getNextHexDuo();
            // Both halves are signed bytes, so a low byte of 0x80 or more adds a negative value;
            // e.g. 0x12,0x34 gives 0x1234 but 0x00,0x80 gives -128.
            address = (addrHigh<<8)+addrLow;
            // next duo is the RECORD TYPE
            recordType = getNextHexDuo();

            // read data
            StringBuilder dataRepresentation = new StringBuilder();
            for (int i=0; i<byteCount; ++i) {
                dataRepresentation.append(Utils.byteToHex(getNextHexDuo()));
                dataRepresentation.append(" ");
            }

            Data = dataRepresentation.toString();
            // get checkSum
            checkSum = getNextHexDuo();
            // Skip \r \n
            getNextHexDuo();

            return HAS_MORE_DATA;
        }

        // get next tow bytes (that are ASCII hex represented) and convert them into a signle int
        // each ascii HEX value [0-9,A-F] is a byte !
        byte getNextHexDuo() {
            int bHigh = charToHex(bArr[fileIndex++]);
            int bLow = charToHex(bArr[fileIndex++]);
            // Invalid digits return -1 and yield a wrong byte without failing; e.g. "1F" gives
            // 1*16+15 = 31.
            return (byte)((bHigh*16)+bLow);
        }

        // return in int the HEX char representation. < 0 as fail
        int charToHex(byte charByte) {
            if (charByte>=48 && charByte<=57) {
                //0,9
                return (charByte-48);
            }
            if (charByte>=97 && charByte<=102) {
                //:a-f
                return (charByte-87);
            }
            if (charByte>=65 && charByte<=70) {
                //A-F
                return (charByte-55);
            }
            return -1;
        }
    } // hexFileProperties
    //////////////////////////////////////////////////////////
    ArrayList<String>  parseFile(InputStream inFileHanle, int packetSize) {
        ArrayList<String>  parsedMsgs = new ArrayList<String>();
        ArrayList<String> dataCache = new ArrayList<String>();
        // Data records before the first one at address 0 are skipped, and once started all later
        // data records are kept whatever their address.
        boolean isFirstSeg = false;
        hexFileProperties fileProp = new hexFileProperties();
        try {
            // available() is taken as the full file size and one read() as filling it; a short
            // read leaves trailing zeros that fail the colon check.
            byte bArr[] = new byte[inFileHanle.available()];
            inFileHanle.read(bArr);
            fileProp.bArr = bArr;
            StringBuilder line = new StringBuilder();
            // Only record type 0 contributes data; other types (end, extended address) are parsed
            // and ignored.
            int parseResult=fileProp.PARSE_FAILED;
            int currentSegByteCount = 0;
            while (true) {
                parseResult = fileProp.parseNextLine();
                if (hexFileProperties.EOF==parseResult) {
                    // Flushes the last partial packet; it keeps its trailing space, unlike full
                    // packets.
                    if(!dataCache.isEmpty()) {
                        StringBuilder res = new StringBuilder();

                        for(String seg : dataCache) {
                            res.append(seg);
                        }
                        line = res;
                        parsedMsgs.add(line.toString());
                    }
                    return parsedMsgs;
                }

                if (hexFileProperties.HAS_MORE_DATA==parseResult) {
                    if (fileProp.recordType == 0) {
                        if (!isFirstSeg) {
                            // data is collected only from the first record at address zero on
                            isFirstSeg = (fileProp.address == 0);
                        }
                        // save
                        if (isFirstSeg) {
                            currentSegByteCount += fileProp.byteCount;
                            dataCache.add(fileProp.Data);
                            // Packets may exceed packetSize by up to one record; e.g. packetSize
                            // 20 with 16-byte records gives 32-byte packets.
                            if (currentSegByteCount >= packetSize) {
                                // we have filled the packet, so send it.
                                // remove trailing space
                                String lastSandWithTrailingSpace = dataCache.get(dataCache.size()-1);
                                // Strips the single space appended after the last byte so the
                                // packet ends on a hex digit.
                                dataCache.set(dataCache.size()-1, lastSandWithTrailingSpace.substring(0, lastSandWithTrailingSpace.length()-1));
                                // concat the content of the cache into the packetLiune
                                line = new StringBuilder();
                                for(String seg : dataCache) {
                                    line.append(seg);
                                }
                                parsedMsgs.add(line.toString());
                                currentSegByteCount = 0;
                                dataCache.clear();
                            }
                        }
                    }
                    continue;
                }

                // hmm, the file is not in the right format
                return null;
            }

        } catch (IOException e) {
            // An I/O error returns packets parsed so far, while a format error returns null;
            // callers must handle both.
            return parsedMsgs;
        }
    }
}
