/*
 * Stand-in for the data-logger hardware (LabMate over USB or BLE) that the device layer
 * com.talvatra.lab_mate talks to. It is not the device's firmware: it takes the bytes the app
 * writes, reassembles the app's frames (BC 9E len op ...) and answers by the logger protocol
 * (3D B7 len op payload) from its own inputs: its versions and serial, the sensors configured on
 * its channels with a raw signal per sub-channel as a function of time, its battery, the RUN
 * parameters it receives and the runs it has recorded. Its bootloader side answers the firmware
 * update frames (F0/F2/F3/F4) and, in USB DFU mode, the DfuSe control requests.
 * The transports (a USB connection shadow, a BLE GATT harness) live with the tests.
 */
package com.talvatra.standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.DoubleToIntFunction;

public final class StandInLogger {

    /** Where the logger's bytes go (the USB IN endpoint or the BLE notifications). */
    public interface Link {
        void toApp(byte[] bytes);
    }

    /** Told when the logger leaves its application for the USB DFU bootloader and back. */
    public interface DfuModeListener {
        void onDfuModeChanged(boolean inDfuMode);
    }

    /** One sensor plugged into a channel. */
    public static final class Sensor {
        final int channel;
        volatile int sensorId;
        final boolean sixteenBit;
        final DoubleToIntFunction[] signals;
        int[] rangeIds = new int[0];
        int gainByte = 0x80;      // gain 1.00
        int offsetByte = 0;

        Sensor(int channel, int sensorId, boolean sixteenBit, DoubleToIntFunction[] signals) {
            this.channel = channel;
            this.sensorId = sensorId;
            this.sixteenBit = sixteenBit;
            this.signals = signals;
        }

        int raw(int subChannel, double seconds) {
            DoubleToIntFunction f = subChannel < signals.length ? signals[subChannel] : signals[0];
            return f.applyAsInt(seconds);
        }
    }

    /** A sub-channel taking part in a run, in the order of the RUN command. */
    static final class RunSlot {
        final Sensor sensor;
        final int subChannel;
        final boolean sixteenBit;
        final int sensorId;

        RunSlot(Sensor sensor, int subChannel, boolean sixteenBit, int sensorId) {
            this.sensor = sensor;
            this.subChannel = subChannel;
            this.sixteenBit = sixteenBit;
            this.sensorId = sensorId;
        }
    }

    /** A run as the logger keeps it in memory, for DOWNLOAD. */
    static final class RecordedRun {
        long timestampSeconds;
        int rateUnit;
        int samplesPerUnit;
        int plannedSamples;
        int samplesPerPacket = 1;
        boolean weatherStation;   // trigger mode 10: records until STOP, whoever is connected
        List<RunSlot> slots = new ArrayList<>();
        List<int[]> rows = new ArrayList<>();   // one raw value per slot
    }

    private static final byte[] APP_PREAMBLE = {(byte) 0xBC, (byte) 0x9E};

    private final Link mLink;
    private final ScheduledExecutorService mCpu = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "StandInLogger");
        t.setDaemon(true);
        return t;
    });
    private final ByteArrayOutputStream mIncoming = new ByteArrayOutputStream();
    private final Map<Integer, Sensor> mSensors = new TreeMap<>();
    private final Set<Integer> mIgnoredOpcodes = new HashSet<>();
    private final List<String> mLog = new ArrayList<>();

    private int mFwMajor = 5, mFwMinor = 117, mBootMajor = 1, mBootMinor = 41, mHwMajor = 3, mHwMinor = 2;
    private int mSerial = 1001;
    private int mBatteryPercent = 80;
    private boolean mCharging = false;
    private DfuModeListener mDfuModeListener;

    // run state
    private ScheduledFuture<?> mStreaming;
    private volatile boolean mRunning;
    private RecordedRun mCurrentRun;
    private RecordedRun mLastRun;
    private int mStallAfterPackets = -1;
    private double mFastForward = 1;
    private int mDropDownloadPacketOnce = -1;
    private int mDownloadNext;
    private ScheduledFuture<?> mDownloading;

    // bootloader state
    private boolean mInBootloader;
    private int mBootImageLength;
    private int mBootNextPacket;
    private final ByteArrayOutputStream mBootImage = new ByteArrayOutputStream();
    private boolean mDfuMode;
    private final StandInDfuBootloader mDfuBootloader = new StandInDfuBootloader(this);

    public StandInLogger(Link link) {
        mLink = link;
    }

    // ------------------------------------------------------------------ inputs

    public synchronized StandInLogger firmware(int major, int minor) {
        mFwMajor = major;
        mFwMinor = minor;
        return this;
    }

    public synchronized StandInLogger boot(int major, int minor) {
        mBootMajor = major;
        mBootMinor = minor;
        return this;
    }

    public synchronized StandInLogger hardware(int major, int minor) {
        mHwMajor = major;
        mHwMinor = minor;
        return this;
    }

    public synchronized StandInLogger serial(int serial) {
        mSerial = serial;
        return this;
    }

    public synchronized StandInLogger battery(int percent, boolean charging) {
        mBatteryPercent = percent;
        mCharging = charging;
        return this;
    }

    /**
     * Plugs a sensor into a channel. Each signal gives the raw reading (12-bit, or 16-bit when
     * sixteenBit) of one sub-channel at a time in seconds from the start of the run.
     */
    public synchronized StandInLogger sensor(int channel, int sensorId, boolean sixteenBit, DoubleToIntFunction... subChannelSignals) {
        mSensors.put(channel, new Sensor(channel, sensorId, sixteenBit, subChannelSignals));
        return this;
    }

    /** The sensor ids the sensor on the channel switches between with the RANGE command. */
    public synchronized StandInLogger ranges(int channel, int... rangeSensorIds) {
        mSensors.get(channel).rangeIds = rangeSensorIds.clone();
        return this;
    }

    /**
     * A run the logger recorded offline before the app connected, kept for DOWNLOAD: whole seconds
     * at a rate per second, read from the signals of the sensors plugged in now (the first
     * sub-channel of each), in packets of the size a run at that rate has.
     */
    public synchronized StandInLogger storedRun(int samplesPerSecond, int seconds) {
        RecordedRun run = new RecordedRun();
        run.samplesPerUnit = samplesPerSecond;
        run.plannedSamples = samplesPerSecond * seconds;
        run.samplesPerPacket = Math.max(1, samplesPerSecond / 25);
        for (Sensor s : mSensors.values()) {
            run.slots.add(new RunSlot(s, 0, s.sixteenBit, s.sensorId));
        }
        for (int i = 0; i < run.plannedSamples; i++) {
            run.rows.add(sampleRow(run, (double) i / samplesPerSecond));
        }
        run.timestampSeconds = System.currentTimeMillis() / 1000 - seconds;
        mLastRun = run;
        return this;
    }

    /** The logger does not know this command: it never answers it. */
    public synchronized StandInLogger ignore(int opcode) {
        mIgnoredOpcodes.add(opcode & 0xFF);
        return this;
    }

    /** The logger stops sending run data after this many packets (a stalled link). */
    public synchronized StandInLogger stallAfterPackets(int packets) {
        mStallAfterPackets = packets;
        return this;
    }

    /**
     * The logger's clock runs this many times faster than the tablet's: a run's samples, and the
     * times of gate events, come that much sooner (for long runs in short tests).
     */
    public synchronized StandInLogger fastForward(double factor) {
        mFastForward = factor;
        return this;
    }

    /** The first time DOWNLOAD sends this packet it is lost on the way. */
    public synchronized StandInLogger loseDownloadPacketOnce(int packetIndex) {
        mDropDownloadPacketOnce = packetIndex;
        return this;
    }

    public synchronized void setDfuModeListener(DfuModeListener listener) {
        mDfuModeListener = listener;
    }

    // ------------------------------------------------------------------ state for the harness

    public synchronized int getSensorId(int channel) {
        Sensor s = mSensors.get(channel);
        return s == null ? 0 : s.sensorId;
    }

    public synchronized int getGainByte(int channel) {
        return mSensors.get(channel).gainByte;
    }

    public synchronized int getOffsetByte(int channel) {
        return mSensors.get(channel).offsetByte;
    }

    public synchronized boolean isRunning() {
        return mRunning;
    }

    public synchronized boolean isInDfuMode() {
        return mDfuMode;
    }

    public synchronized String getFirmwareVersion() {
        return mFwMajor + "." + mFwMinor;
    }

    /** The commands the logger received, as "op" hex strings, in order. */
    public synchronized List<String> getReceivedCommands() {
        return new ArrayList<>(mLog);
    }

    public StandInDfuBootloader getDfuBootloader() {
        return mDfuBootloader;
    }

    public void shutdown() {
        mCpu.shutdownNow();
    }

    // ------------------------------------------------------------------ app -> logger

    /** Bytes the app wrote; whole frames are handled on the logger's own thread. */
    public void receive(byte[] bytes, int length) {
        final byte[] copy = Arrays.copyOf(bytes, length);
        mCpu.execute(() -> {
            synchronized (StandInLogger.this) {
                mIncoming.write(copy, 0, copy.length);
                parseFrames();
            }
        });
    }

    private void parseFrames() {
        byte[] buf = mIncoming.toByteArray();
        int pos = 0;
        while (true) {
            int start = indexOfPreamble(buf, pos);
            if (start < 0) {
                pos = Math.max(pos, buf.length - 1);
                break;
            }
            if (buf.length - start < 4) {
                pos = start;
                break;
            }
            int op = buf[start + 3] & 0xFF;
            int total;
            if (op == 0xF3) {
                if (buf.length - start < 8) {
                    pos = start;
                    break;
                }
                total = 8 + (((buf[start + 6] & 0xFF) << 8) | (buf[start + 7] & 0xFF));
            } else {
                total = 3 + (buf[start + 2] & 0xFF);
            }
            if (buf.length - start < total) {
                pos = start;
                break;
            }
            handleFrame(op, Arrays.copyOfRange(buf, start, start + total));
            pos = start + total;
        }
        mIncoming.reset();
        mIncoming.write(buf, pos, buf.length - pos);
    }

    private static int indexOfPreamble(byte[] buf, int from) {
        for (int i = from; i + 1 < buf.length; i++) {
            if (buf[i] == APP_PREAMBLE[0] && buf[i + 1] == APP_PREAMBLE[1]) {
                return i;
            }
        }
        return -1;
    }

    private void handleFrame(int op, byte[] f) {
        mLog.add(String.format("%02X", op));
        if (mIgnoredOpcodes.contains(op)) {
            return;
        }
        switch (op) {
            case 0x08: send(0x08, handshake()); break;                  // HELLO
            case 0x04: send(0x04, status()); break;                     // STATUS
            case 0x01: startRun(f, false); break;                       // RUN
            case 0x07: startRun(f, true); break;                        // SNAPSHOT
            case 0x02: stopRun(); send(0x02); break;                    // STOP
            case 0x0B: goodbye(); send(0x0B, new byte[]{0}); break;      // GOODBYE
            case 0x15: send(0x15, new byte[]{0}); break;                 // KEEP ALIVE
            case 0x18: send(0x18, new byte[]{batteryByte()}); break;     // BATTERY
            case 0x12: startDownload(0); break;                          // DOWNLOAD
            case 0xE2: send(0xE2); startDownload(be32(f, 4)); break;     // GET FROM packet
            case 0x06: setRange(f); send(0x06); break;                   // SET RANGE
            case 0x41: setId(f); send(0x41); break;                      // SET ID
            case 0x40: calibrate(f); send(0x40); break;                  // CALIBRATION
            case 0x0C: startTiming(f); break;                            // TIMING RUN
            case 0xF5: send(0xF5); mCpu.schedule(this::enterDfuMode, 200, TimeUnit.MILLISECONDS); break;
            case 0x03: mInBootloader = false; send(0x03); break;         // JUMP BOOT -> APP
            case 0xF0: mInBootloader = true; send(0xF0); break;          // ENTER BOOTLOADER
            case 0xF2: bootInfo(f); send(0xF2); break;
            case 0xF3: bootPacket(f); break;
            case 0xF4: bootEnd(f); break;
            default: send(op); break;                                    // known nowhere: bare ack
        }
    }

    // ------------------------------------------------------------------ logger -> app

    private void send(int op, byte... payload) {
        if (payload.length + 1 > 127) {
            throw new IllegalStateException("frame too long for the protocol");
        }
        byte[] frame = new byte[4 + payload.length];
        frame[0] = 0x3D;
        frame[1] = (byte) 0xB7;
        frame[2] = (byte) (payload.length + 1);
        frame[3] = (byte) op;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        mLink.toApp(frame);
    }

    private byte[] handshake() {
        byte[] p = new byte[30];
        p[0] = (byte) (mInBootloader ? 1 : 0);
        p[1] = (byte) mFwMajor;
        p[2] = (byte) mFwMinor;
        p[3] = (byte) mBootMajor;
        p[4] = (byte) mBootMinor;
        p[5] = (byte) mHwMajor;
        p[6] = (byte) mHwMinor;
        putBe32(p, 7, mSerial);
        p[29] = (byte) (mRunning ? 1 : 0);
        return p;
    }

    private byte batteryByte() {
        return (byte) ((mCharging ? 0x80 : 0) | (mBatteryPercent & 0x7F));
    }

    private byte[] status() {
        byte[] p = new byte[15 + 6 * mSensors.size()];
        RecordedRun run = mCurrentRun;
        if (run != null && mRunning) {
            p[1] = (byte) run.rateUnit;
            putBe24(p, 2, run.samplesPerUnit);
            putBe24(p, 6, run.rows.size());
        }
        p[9] = batteryByte();
        p[14] = (byte) mSensors.size();
        int i = 15;
        for (Sensor s : mSensors.values()) {
            p[i] = (byte) s.channel;
            p[i + 1] = (byte) (s.sensorId >> 8);
            p[i + 2] = (byte) s.sensorId;
            p[i + 4] = (byte) s.gainByte;
            p[i + 5] = (byte) s.offsetByte;
            i += 6;
        }
        return p;
    }

    // ------------------------------------------------------------------ runs

    private void startRun(byte[] f, boolean snapshot) {
        stopRun();
        RecordedRun run = new RecordedRun();
        run.rateUnit = f[4] & 0xFF;
        run.samplesPerUnit = be24(f, 5);
        boolean offline = f[8] == 1;
        run.plannedSamples = be24(f, 9);
        run.weatherStation = (f[12] & 0xFF) == 10;
        // A trigger (bytes 12-15) is evaluated by the app on the converted samples, so the logger
        // streams from the start whatever its mode.
        int samplesPerPacket = Math.max(1, ((f[16] & 0xFF) << 8) | (f[17] & 0xFF));
        run.samplesPerPacket = samplesPerPacket;
        int channels = f[18] & 0xFF;
        int pos = 19;
        for (int c = 0; c < channels; c++) {
            int channel = f[pos] & 0xFF;
            int type = f[pos + 1] & 0xFF;
            pos += 2;
            Sensor sensor = mSensors.get(channel);
            if (sensor == null) {
                continue;   // nothing plugged in: that channel reads zeros
            }
            if ((type & 0x0F) == 4) {
                for (int sub = 0; sub < 4; sub++) {
                    if ((type >> 4 & (1 << sub)) != 0) {
                        run.slots.add(new RunSlot(sensor, sub, sensor.sixteenBit, sensor.sensorId));
                    }
                }
            } else {
                run.slots.add(new RunSlot(sensor, 0, type == 1 || type == 3 || sensor.sixteenBit, sensor.sensorId));
            }
        }
        run.timestampSeconds = System.currentTimeMillis() / 1000;
        mCurrentRun = run;
        mRunning = true;
        if (snapshot) {
            // one sample of every sub-channel, now
            send(0x07);
            int[] row = sampleRow(run, 0);
            run.rows.add(row);
            sendDataPacket(0, Arrays.asList(row), run);
            mRunning = false;
            mLastRun = run;
            return;
        }
        send(0x01);
        double samplesPerSecond = samplesPerSecond(run.rateUnit, run.samplesPerUnit);
        final long periodMicros = Math.max(1, (long) (samplesPerPacket * 1e6 / samplesPerSecond / mFastForward));
        final int spp = samplesPerPacket;
        final int total = run.plannedSamples;   // 0: until STOP
        final boolean stream = !offline;
        mStreaming = mCpu.scheduleAtFixedRate(new Runnable() {
            int packet = 0;

            @Override
            public void run() {
                synchronized (StandInLogger.this) {
                    if (!mRunning || mCurrentRun != run) {
                        return;
                    }
                    List<int[]> rows = new ArrayList<>();
                    for (int i = 0; i < spp; i++) {
                        int index = packet * spp + i;
                        int[] row = sampleRow(run, index / samplesPerSecond);
                        rows.add(row);
                        run.rows.add(row);
                    }
                    if (stream && (mStallAfterPackets < 0 || packet < mStallAfterPackets)) {
                        sendDataPacket(packet, rows, run);
                    }
                    packet++;
                    if (total > 0 && packet * spp >= total) {
                        mRunning = false;
                        mLastRun = run;
                        if (!stream) {
                            send(0x16);   // offline run ended
                        }
                        mStreaming.cancel(false);
                    }
                }
            }
        }, periodMicros, periodMicros, TimeUnit.MICROSECONDS);
    }

    private int[] sampleRow(RecordedRun run, double seconds) {
        int[] row = new int[run.slots.size()];
        for (int s = 0; s < row.length; s++) {
            RunSlot slot = run.slots.get(s);
            row[s] = slot.sensor.raw(slot.subChannel, seconds);
        }
        return row;
    }

    private void sendDataPacket(int packetIndex, List<int[]> rows, RecordedRun run) {
        byte[] header = new byte[6];
        putBe24(header, 1, packetIndex);
        header[4] = (byte) (rows.size() >> 8);
        header[5] = (byte) rows.size();
        send(0x09, header);
        byte[] data = new byte[rows.size() * run.slots.size() * 2];
        int i = 0;
        for (int[] row : rows) {
            for (int s = 0; s < row.length; s++) {
                int v = run.slots.get(s).sixteenBit ? row[s] & 0xFFFF : row[s] & 0x0FFF;
                data[i++] = (byte) (v >> 8);
                data[i++] = (byte) v;
            }
        }
        if (data.length > 0) {
            mLink.toApp(data);
        }
    }

    /** The app leaves; a weather station records on until it is told to STOP. */
    private void goodbye() {
        if (!(mRunning && mCurrentRun != null && mCurrentRun.weatherStation)) {
            stopRun();
        }
    }

    private void stopRun() {
        if (mStreaming != null) {
            mStreaming.cancel(false);
            mStreaming = null;
        }
        if (mRunning && mCurrentRun != null) {
            mLastRun = mCurrentRun;
        }
        mRunning = false;
        if (mDownloading != null) {
            mDownloading.cancel(false);
            mDownloading = null;
        }
    }

    private static double samplesPerSecond(int unit, int perUnit) {
        switch (unit) {
            case 1: return perUnit / 60.0;
            case 2: return perUnit / 3600.0;
            default: return perUnit;
        }
    }

    // ------------------------------------------------------------------ download

    private void startDownload(final int fromPacket) {
        if (mDownloading != null) {
            mDownloading.cancel(false);
        }
        // a weather station still recording hands over what it has kept so far
        final RecordedRun run = mRunning && mCurrentRun != null ? mCurrentRun : mLastRun;
        if (run == null) {
            send(0x12, (byte) 0);   // nothing stored
            return;
        }
        if (fromPacket == 0) {
            send(0x12, downloadHeader(run));
        }
        // stored data goes out in packets of the run's size
        final int perPacket = run.samplesPerPacket;
        final int packets = (run.rows.size() + perPacket - 1) / perPacket;
        mDownloadNext = fromPacket;
        mDownloading = mCpu.scheduleAtFixedRate(() -> {
            synchronized (StandInLogger.this) {
                if (mDownloadNext >= packets) {
                    byte[] end = new byte[6];
                    putBe24(end, 1, mDownloadNext);
                    send(0x09, end);   // no samples: the download is complete
                    mDownloading.cancel(false);
                    return;
                }
                int index = mDownloadNext++;
                if (index == mDropDownloadPacketOnce) {
                    mDropDownloadPacketOnce = -1;
                    return;
                }
                int from = index * perPacket;
                sendDataPacket(index, run.rows.subList(from, Math.min(run.rows.size(), from + perPacket)), run);
            }
        }, 20, 20, TimeUnit.MILLISECONDS);
    }

    private byte[] downloadHeader(RecordedRun run) {
        boolean extended = mFwMajor * 1000 + mFwMinor >= 5031;
        int c = run.slots.size();
        ByteBuffer b = ByteBuffer.allocate(17 + 4 * c + (extended ? 2 + 5 * c + 1 : 0));
        b.putInt((int) run.timestampSeconds);
        b.putInt(run.rows.size());
        b.put((byte) run.rateUnit);
        b.put((byte) (run.samplesPerUnit >> 16)).put((byte) (run.samplesPerUnit >> 8)).put((byte) run.samplesPerUnit);
        b.putInt(run.rows.size());
        b.put((byte) c);
        for (RunSlot slot : run.slots) {
            int id = slot.sensorId > 0xFF ? (slot.sensorId & 0xFF00) | (slot.subChannel << 2) : slot.sensorId;
            b.putShort((short) id).putShort((short) 0);
        }
        if (extended) {
            b.put((byte) 0xE5).put((byte) 0xE7);
            for (RunSlot slot : run.slots) {
                b.put((byte) slot.sensor.channel).put((byte) slot.subChannel).putShort((short) slot.sensorId).put((byte) 1);
            }
            b.put((byte) 0);
        }
        return b.array();
    }

    // ------------------------------------------------------------------ sensor settings

    private void setRange(byte[] f) {
        Sensor s = mSensors.get(f[4] & 0xFF);
        int rangeIndex = f[5] & 0x03;
        if (s != null && rangeIndex < s.rangeIds.length) {
            s.sensorId = s.rangeIds[rangeIndex];
        }
    }

    /** SET_ID writes the ids the sensor reports from now on: its id first, then its other ranges. */
    private void setId(byte[] f) {
        Sensor s = mSensors.get(f[4] & 0xFF);
        if (s == null) {
            return;
        }
        int[] ids = new int[4];
        int n = 0;
        for (int i = 0; i < 4; i++) {
            int id = ((f[5 + 2 * i] & 0xFF) << 8) | (f[6 + 2 * i] & 0xFF);
            if (id != 0) {
                ids[n++] = id;
            }
        }
        s.sensorId = ids[0];
        s.rangeIds = Arrays.copyOf(ids, n);
    }

    private void calibrate(byte[] f) {
        Sensor s = mSensors.get(f[5] & 0xFF);
        if (s != null) {
            s.gainByte = f[7] & 0xFF;
            s.offsetByte = f[8] & 0xFF;
        }
    }

    // ------------------------------------------------------------------ timing (photogates)

    private void startTiming(byte[] f) {
        stopRun();
        int gates = f[8] & 0xFF;
        final List<Sensor> sensors = new ArrayList<>();
        for (int g = 0; g < gates; g++) {
            Sensor s = mSensors.get(f[9 + 4 * g] & 0xFF);
            if (s != null) {
                sensors.add(s);
            }
        }
        send(0x0C);
        mRunning = true;
        final long start = System.nanoTime();
        final double fastForward = mFastForward;
        final boolean[] blocked = new boolean[sensors.size()];
        for (int g = 0; g < blocked.length; g++) {
            blocked[g] = sensors.get(g).raw(0, 0) >= 2048;
        }
        mStreaming = mCpu.scheduleAtFixedRate(() -> {
            synchronized (StandInLogger.this) {
                if (!mRunning) {
                    return;
                }
                long micros = (long) ((System.nanoTime() - start) / 1000 * fastForward);
                for (int g = 0; g < blocked.length; g++) {
                    boolean now = sensors.get(g).raw(0, micros / 1e6) >= 2048;
                    if (now != blocked[g]) {
                        blocked[g] = now;
                        byte[] p = new byte[7];
                        p[0] = (byte) sensors.get(g).channel;
                        p[1] = (byte) (now ? 0 : 1);
                        p[2] = (byte) (micros >> 32);
                        putBe32(p, 3, (int) micros);
                        send(0x0D, p);
                    }
                }
            }
        }, 1, 1, TimeUnit.MILLISECONDS);
    }

    // ------------------------------------------------------------------ bootloader (logger protocol)

    private void bootInfo(byte[] f) {
        mBootImageLength = be32(f, 6);
        mBootNextPacket = 0;
        mBootImage.reset();
    }

    private void bootPacket(byte[] f) {
        int packet = ((f[4] & 0xFF) << 8) | (f[5] & 0xFF);
        int length = ((f[6] & 0xFF) << 8) | (f[7] & 0xFF);
        if (packet == mBootNextPacket && mBootImage.size() + length <= mBootImageLength) {
            mBootImage.write(f, 8, length);
            mBootNextPacket++;
            send(0xF3, (byte) ((packet >> 8) & 0x0F), (byte) packet);
        } else {
            // acks the last packet it kept, so the app sends the expected one again
            int last = mBootNextPacket - 1;
            send(0xF3, (byte) ((last >> 8) & 0x0F), (byte) last);
        }
    }

    private void bootEnd(byte[] f) {
        int crc = ((f[4] & 0xFF) << 8) | (f[5] & 0xFF);
        byte[] image = mBootImage.toByteArray();
        boolean ok = image.length == mBootImageLength && (crc16(image) & 0xFFFF) == crc;
        send(0xF4, (byte) (ok ? 1 : 0));
        if (ok) {
            mInBootloader = false;
        }
    }

    /** The bootloader's image check: CRC polynomial 0x8005, MSB first, data bit after the shift. */
    static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            for (int c = 0x80; c != 0; c >>= 1) {
                boolean top = (crc & 0x8000) != 0;
                crc <<= 1;
                if (top) {
                    crc ^= 0x8005;
                }
                if ((b & c) != 0) {
                    crc ^= 0x8005;
                }
            }
        }
        return crc;
    }

    // ------------------------------------------------------------------ USB DFU mode

    private void enterDfuMode() {
        DfuModeListener listener;
        synchronized (this) {
            stopRun();
            mDfuMode = true;
            mDfuBootloader.reset();
            listener = mDfuModeListener;
        }
        if (listener != null) {
            listener.onDfuModeChanged(true);
        }
    }

    /** Called by the DFU bootloader when a manifestation ends: the logger restarts its application. */
    void leaveDfuMode() {
        mCpu.schedule(() -> {
            DfuModeListener listener;
            synchronized (StandInLogger.this) {
                mDfuMode = false;
                listener = mDfuModeListener;
            }
            if (listener != null) {
                listener.onDfuModeChanged(false);
            }
        }, 100, TimeUnit.MILLISECONDS);
    }

    // ------------------------------------------------------------------ helpers

    static int be24(byte[] b, int i) {
        return ((b[i] & 0xFF) << 16) | ((b[i + 1] & 0xFF) << 8) | (b[i + 2] & 0xFF);
    }

    static int be32(byte[] b, int i) {
        return ((b[i] & 0xFF) << 24) | ((b[i + 1] & 0xFF) << 16) | ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
    }

    static void putBe24(byte[] b, int i, int v) {
        b[i] = (byte) (v >> 16);
        b[i + 1] = (byte) (v >> 8);
        b[i + 2] = (byte) v;
    }

    static void putBe32(byte[] b, int i, int v) {
        b[i] = (byte) (v >> 24);
        b[i + 1] = (byte) (v >> 16);
        b[i + 2] = (byte) (v >> 8);
        b[i + 3] = (byte) v;
    }
}
