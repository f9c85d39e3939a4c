/*
 * Measures heart rate with the back camera and its torch. startInternalHeartRateExperiment opens
 * the camera, lights the torch, selects the smallest preview within 1024x1024 and registers a
 * frame callback. Each frame's red level is averaged from the YUV420SP bytes, turned into a
 * voltage-like value, and passed to CalcLabMateHeartRateAnalog. That method smooths the signal,
 * alternates between seeking a minimum and a peak, stores accepted peak times in a 100-slot ring,
 * and derives BPM from them. setSurfaceView must be called before starting. Camera, preview and
 * holder are static, so every instance shares them.
 */
package com.talvatra.lab_mate;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.atomic.AtomicBoolean;

public class InternalHeartRateV2 extends Sensor_HeartRate {

    private static final String TAG = "InternalHeartRateV2";
    private float mLastVoltageValue = 0;
    private static SurfaceView preview=null;
    private static SurfaceHolder previewHolder=null;
    private static Camera camera=null;
    private Camera.Size mPreviewMinSize=null;
    private boolean cameraAccessGranted=false;
    private static final AtomicBoolean processing = new AtomicBoolean(false);
    private static final int averageArraySize = 4;

    /**
     * Must be called before startInternalHeartRateExperiment, which dereferences preview
     * immediately.
     */
    public static void setSurfaceView(SurfaceView surfaceView) {
        preview = surfaceView;
    }


    InternalHeartRateV2(float samplingRate)
    {
        super(samplingRate);
    }

    public boolean startInternalHeartRateExperiment() {

        previewHolder = preview.getHolder();
        previewHolder.addCallback(surfaceCallback);
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
        Camera.Parameters parameters = camera.getParameters();

        // Torch mode keeps the flash lit continuously; it takes effect only when setParameters
        // runs below.
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

        int lowImageDimensionCap=1024;
        //#Get minimal camera resolution
        Camera.Size msPreviewSize= getSmallestPreviewSize(lowImageDimensionCap, lowImageDimensionCap, parameters);
        mPreviewMinSize= msPreviewSize;
        //# set camera to minimal resolution available
        if ((msPreviewSize != null)) {
            parameters.setPreviewSize(msPreviewSize.width, msPreviewSize.height);
        }

        // Failures setting the display or the callback are swallowed, and the method still returns
        // true.
        try {
            camera.setPreviewDisplay(previewHolder);
            camera.setPreviewCallback(previewCallback);
        } catch (Throwable t) {

        }
        // Parameters are applied after the surface and callback are attached and before the
        // preview starts.
        camera.setParameters(parameters);
        camera.startPreview();
        return true;
    }

    /**
     * Switches only between off and torch; any other flash mode is written back unchanged. Any
     * exception, including when camera is already null, releases the camera and nulls it.
     */
    public void toggleFlash()
    {
        try {
            Camera.Parameters parameters = camera.getParameters();

            if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF))
            {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

            }
            else if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH))
            {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            camera.setParameters(parameters);

        } catch (Exception e) {
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }
    }

    public void stopInternalHeartRateExperiment() {
        if (camera != null) {
            // The callback is cleared before stopping, so no frame is delivered after release. A
            // second call does nothing.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }

    }

    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

        @Override
        public void onPreviewFrame(byte[] data, Camera cam) {
            if (data == null) return;

            // The result is 16 times the mean red of a pixel, so its range is 0 to 4080.
            int avgRed= decodeYUV420SPtoRedAvg(data, mPreviewMinSize.width, mPreviewMinSize.height);

            int final_DROP_BPM = 200;
            // Averages of 200 or less zero the voltage, but the raw average still goes into the
            // detector below.
            if (avgRed <=final_DROP_BPM){ //invalid reading
                mLastVoltageValue=  0;
            }
            else
            {
                int x_val = avgRed;
                // An average of 2048 gives 3 × 2048 / 4096 = 1.5.
                mLastVoltageValue = 3f * ((float) x_val / (float) (1024*4));
            }
            // The returned BPM is discarded; callers read it through getLastBpmValue.
            CalcLabMateHeartRateAnalog(avgRed, 0);
        }



    };


    //A trivial callback used internally by the camera preview
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback(){

        @Override
        public void surfaceCreated(SurfaceHolder holder) {}

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {}
    };

    /**
     * Given Camera Parameters and the maximum allowed dimensions, returns the smallest-area supported preview Size
     * that fits within them, or null if none fits.
     *
     * @param minHeight     the maximum allowed width
     * @param minWidth      the maximum allowed height
     * @param parameters    the camera parameters
     * @return the smallest fitting preview size, or null
     */
    private static Camera.Size getSmallestPreviewSize(int minHeight, int minWidth, Camera.Parameters parameters) {
        Camera.Size result=null;

        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width <=minHeight && size.height<=minWidth) {
                if (result == null) {
                    result=size;
                } else {
                    int resultArea=result.width*result.height;
                    int newArea=size.width*size.height;
                    // On equal areas the earlier size from the supported list is kept.
                    if (newArea<resultArea) result=size;
                }
            }
        }
        return(result);
    }

    @Override
    public float CalcLabMateHeartRateAnalog(double value, int type)
    {
        // Type 1 only converts a value to volts without touching detector state; 2048 becomes 1.5.
        if (type == 1) {
            return (float) value * 3f / (4 * 1024);
        }

        double lastSampleTime = m_CurrentSampleTime;
        // Timing uses wall-clock milliseconds per frame, not the configured sampling rate.
        m_CurrentSampleTime = System.currentTimeMillis();

        m_CurrentSampleIndex++;

        // If no peak arrived within the dead time - reset the variables
        if (m_CyclicBufferIndex > 0 && (m_CurrentSampleTime - m_lastPeakTime[m_CyclicBufferIndex-1]) > m_DeadTime*1000)
        {
            m_NumOfPeaks = 0;
            m_CyclicBufferIndex = 0;

            for(int i=0; i < 100; i++)
                m_lastPeakTime[i] = m_CurrentSampleTime;

            m_MinVal = 0;
            m_LatestHR = m_DefaultValue;
        }

        double lastFilteredValue = m_CurrentFilterdValue;
        // Exponential smoothing: the new value is m_DecayFactor times the old filtered value plus
        // m_InputFactor times the input.
        m_CurrentFilterdValue= m_DecayFactor*lastFilteredValue+m_InputFactor*value;

        switch (m_hrState)
        {
            case en_lookingForMin: {

                // The first rise ends the minimum search, and the previous filtered value becomes
                // the minimum.
                if (m_CurrentFilterdValue>lastFilteredValue) {

                    m_hrState= EnumHeartRateState.en_lookingForPeak;
                    m_MinVal=lastFilteredValue;

                    // The threshold is one fifth of the last peak-to-minimum swing; any result
                    // under 10 becomes 5. Peak 120 and minimum 70 give 10, while peak 100 and
                    // minimum 70 give 6, which becomes 5.
                    if (m_MaxPeak>m_MinVal)
                        m_THR=(m_MaxPeak-m_MinVal)/ 5.0;

                    if (m_THR < 10.0)
                        m_THR=5.0;

                }

                break;

            }

            case en_lookingForPeak: {

                // A flat or falling sample means the previous sample was the top.
                if (m_CurrentFilterdValue<=lastFilteredValue)
                {
                    // This reads the newest stored peak, wrapping from index 0 to slot 99.
                    m_LastPeakIndex = m_CyclicBufferIndex-1;
                    if (m_LastPeakIndex < 0)
                        m_LastPeakIndex = 99;

                    //ignore peaks closer than 500ms to the previous one (refractory period)
                    if (lastSampleTime - m_lastPeakTime[m_LastPeakIndex] > 500.0)
                    {
                        // The rise above the minimum must exceed the threshold for a pulse to
                        // count.
                        if (lastFilteredValue-m_MinVal>m_THR)
                        {
                            //we have a pulse
                            m_NumOfPeaks++;

                            // The peak's time is the previous sample's time, and the index wraps
                            // after slot 99.
                            m_lastPeakTime[m_CyclicBufferIndex] = lastSampleTime;

                            m_CyclicBufferIndex++;
                            if (m_CyclicBufferIndex >= 100)
                                m_CyclicBufferIndex = 0;


                            //calculate BPM
                            if (m_NumOfPeaks - m_MinPulses >= 100)
                                m_LatestHR = (60000.0 * 99) / (lastSampleTime- m_lastPeakTime[m_CyclicBufferIndex]);
                            else if(m_NumOfPeaks > m_MinPulses) {
                                // Counts the pulses beyond m_MinPulses over the time since slot
                                // m_MinPulses − 1. If m_MinPulses were 2 with 6 peaks and 3200 ms
                                // elapsed since slot 1, this gives 4 × 60000 / 3200 = 75.
                                m_LatestHR = ((m_NumOfPeaks - m_MinPulses) * 60000) / (lastSampleTime- m_lastPeakTime[m_MinPulses - 1]);
                            }

                        }
                    }

                    // Every falling sample returns to the minimum search, whether or not a pulse
                    // was counted.
                    m_hrState=EnumHeartRateState.en_lookingForMin;

                }

                break;
            }
            default: {
            }
        }//switch
        // Truncates the stored BPM to a whole number, so fractions do not carry into later reads.
        m_LatestHR = (int)m_LatestHR;

        return (float)m_LatestHR;
    }

    int getLastBpmValue() {

        return (int)m_LatestHR;
    }

    float getLastVoltageValue() {

        return mLastVoltageValue;

    }


    // decode RED values from YUV420SP
    private int decodeYUV420SPtoRedAvg(byte[] yuv420sp, int width, int height) {
        if (yuv420sp == null) return 0;
        // Pixel information stored as "Y" first then "U V" interleaved
        int redAccum = decodeYUV420SPtoRedSum(yuv420sp, width, height);
        int pixelCount =  width * height / 16 ;
        return  (redAccum / pixelCount);
    }


    // RED values from YUV420SP
    private int decodeYUV420SPtoRedSum(byte[] yuv420sp, int width, int height) {
        if (yuv420sp == null) return 0;
        // The Y plane fills the first frameSize bytes, then come interleaved V/U rows, one chroma
        // row per two image rows.
        final int frameSize = width * height;
        int sum = 0;
        int r = 0; // r value
        int y1192 = 0;
        int v = 0; // v component (per 2 pixels)
        for (int j = 0, yp = 0; j < height; j++) {
            int uvp = frameSize + (j >> 1) * width;
            v = 0;
            for (int i = 0; i < width; i++, yp++) {
                // Luma is offset by 16 and clamped at 0.
                int y = (0xff & ((int) yuv420sp[yp])) - 16;
                if (y < 0) {
                    y = 0;
                }
                // Each chroma pair serves two pixels and is read on even columns; only V, the
                // first byte of the pair, is needed for red.
                if ((i & 1) == 0) {
                    v = (0xff & yuv420sp[uvp]) - 128; //v component, followed by u (per 2 pixels)
                    uvp += 2;
                }

                // Fixed-point red, with 1192/1024 and 1634/1024 as the Y and V factors. The value
                // is clamped to 18 bits, then the shift and mask keep its top 8 bits: Y 235 and V
                // 0 give 261048, which yields 254.
                y1192 = 1192 * y;
                r = (y1192 + 1634 * v);
                if (r < 0) {
                    r = 0;
                } else if (r > 262143) {
                    r = 262143;
                }
                r = (r << 6) & 0xff0000;
                sum += (r>>16) & 0xff;
            }
        }
        return sum;
    }


}
