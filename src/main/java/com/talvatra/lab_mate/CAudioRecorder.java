package com.talvatra.lab_mate;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * The tablet's microphone as an internal sensor. While started, a thread keeps the latest
 * sampling interval of 16-bit mono audio; the sensor timer then takes, per packet, the waveform
 * (getAmplitude, relative to full scale, -1 to 1) or the sound level (getDecibelLevel, dB relative
 * to one 16-bit step, so full scale is about 90 dB).
 */
class CAudioRecorder {

    private static final int SAMPLE_RATE = 8000;

    private AudioRecord mAudioRecord;
    private Thread mReadThread;
    private volatile boolean mRecording;

    private final Object mLock = new Object();
    private short[] mWindow = new short[0];
    private int mWindowPos;

    /**
     * @param timeInterval seconds covered by one packet of the sensor timer
     * @param withSound    true when the sound level is measured as well as the waveform
     * @return true when the microphone records
     */
    boolean start(float timeInterval, boolean withSound) {
        stop();
        int windowLength = Math.max(1, (int) (SAMPLE_RATE * Math.max(timeInterval, 0.01f)));
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        int bufferSize = Math.max(minBuffer, windowLength * 2);
        try {
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                releaseRecord();
                return false;
            }
            synchronized (mLock) {
                mWindow = new short[windowLength];
                mWindowPos = 0;
            }
            mAudioRecord.startRecording();
        } catch (RuntimeException e) {
            // no microphone, or the RECORD_AUDIO permission is missing
            releaseRecord();
            return false;
        }
        mRecording = true;
        final AudioRecord record = mAudioRecord;
        mReadThread = new Thread("CAudioRecorder") {
            @Override
            public void run() {
                short[] chunk = new short[Math.max(1, Math.min(windowLength, 1024))];
                while (mRecording) {
                    int read = record.read(chunk, 0, chunk.length);
                    if (read <= 0) {
                        if (read < 0) {
                            return;
                        }
                        continue;
                    }
                    synchronized (mLock) {
                        for (int i = 0; i < read; i++) {
                            mWindow[mWindowPos] = chunk[i];
                            mWindowPos = (mWindowPos + 1) % mWindow.length;
                        }
                    }
                }
            }
        };
        mReadThread.start();
        return true;
    }

    void stop() {
        mRecording = false;
        if (mReadThread != null) {
            mReadThread.interrupt();
            try {
                mReadThread.join(500);
            } catch (InterruptedException ignored) {
            }
            mReadThread = null;
        }
        releaseRecord();
    }

    private void releaseRecord() {
        if (mAudioRecord != null) {
            try {
                if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    mAudioRecord.stop();
                }
            } catch (IllegalStateException ignored) {
            }
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }

    /**
     * Fills the first count places with the waveform of the latest interval, one sample at the
     * start of each of count equal parts, oldest first.
     */
    void getAmplitude(int count, float[] buffer) {
        short[] window = snapshot();
        int n = Math.min(count, buffer.length);
        for (int i = 0; i < n; i++) {
            int index = (int) ((long) i * window.length / n);
            buffer[i] = window[index] / 32768f;
        }
    }

    /**
     * Fills the first count places with the sound level of each of count equal parts of the
     * latest interval, oldest first.
     */
    void getDecibelLevel(int count, float[] buffer) {
        short[] window = snapshot();
        int n = Math.min(count, buffer.length);
        for (int i = 0; i < n; i++) {
            int from = (int) ((long) i * window.length / n);
            int to = Math.max(from + 1, (int) ((long) (i + 1) * window.length / n));
            double sum = 0;
            for (int j = from; j < to; j++) {
                sum += (double) window[j] * window[j];
            }
            double rms = Math.sqrt(sum / (to - from));
            buffer[i] = rms < 1.0 ? 0f : (float) (20.0 * Math.log10(rms));
        }
    }

    private short[] snapshot() {
        synchronized (mLock) {
            short[] ordered = new short[Math.max(1, mWindow.length)];
            for (int i = 0; i < mWindow.length; i++) {
                ordered[i] = mWindow[(mWindowPos + i) % mWindow.length];
            }
            return ordered;
        }
    }
}
