/*
 * Detects whether the front of the device is covered and posts MSG_CAM_COVER_STATE_CHANGED to the
 * activity handler. If a proximity sensor exists, its events decide directly. Otherwise a camera
 * is opened through Camera2 (a fixed entry for one hardware, else discovery), and single captures
 * repeat every INTERVAL ms. processImage turns the pixel spread of the first plane into value,
 * which isCovered compares with threshold. Setup is chained through handler delays: initCamera
 * retries while permission is pending, a wait thread blocks until the camera is initialized, the
 * session is created 2 s later, and onConfigured starts the capture loop, while a 1 s poll calls
 * update. Most state is static, so the static isCovered() works without an instance.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class MirrorSensor implements SensorEventListener {
    private SensorManager mSensorManager;
    private Sensor mProximity;

    /**
     * Volatile because the wait thread reads these while the main thread writes them.
     */
    static volatile boolean started     = false;
    static volatile boolean paused      = false;
    static volatile boolean initialized  = false;

    /**
     * -1 means no proximity reading so far, 0 means uncovered and 1 means covered.
     */
    static int integratedSensor = -1;

    private static final String TAG            = "MirrorSensor";
    private static final boolean IFDEF_DEBUG   = false;

    static private final int ParamFrontX     =   0;
    static private final int ParamFrontY     =   1;
    private static int camID;

    /**
     * CAMERA and CAM_UKNOWN share index 0. That slot in CAM_ID and range is filled at run time by
     * camera discovery; the size comes from the reader setup instead.
     */
    private static final int CAM_UKNOWN        =   0;
    private static final int CAM_SAMSUNG_GAL_S =   1;
    private static final int CAMERA = 0;
    private static final int[][] CAM_DIMENSIONS =
            {
                    null, //CAM_UKNOWN
                    new int[] {640, 480},  //CAM_SAMSUNG_GAL_S
            };
    private static final String CAM_ID[] =
            {
                    null,  //CAM_UKNOWN
                    "1",   //CAM_SAMSUNG_GAL_S

            };
    /**
     * Lower and upper target fps bounds per camID; the fixed entry uses the same value for both.
     */
    private static final int[][] range =
            {
                    null, //CAM_UKNOWN
                    new int[] {15000, 15000},  //CAM_SAMSUNG_GAL_S
            };
    private boolean haveAskedForPermission;
    private static final int NO_PIX_TO_COMPARE = 150;
    /**
     * Limit on the sum of squared deviations over the sampled pixels; see processImage.
     */
    private static final int DQUAD_VAL_MAX =   22000;
    private static boolean acqStarted = false;
    /**
     * -1 is below threshold, so the camera path reports covered until the first frame is
     * processed, which agrees with wasCovered.
     */
    private static int value = -1;
    private static int threshold = 40;
    private static boolean wasCovered = true;

    MainActivity myActivity;

    public MirrorSensor(MainActivity a)
    {
        myActivity = a;
        haveAskedForPermission = false;
        mSensorManager = (SensorManager)a.getSystemService(Context.SENSOR_SERVICE);

        if (mSensorManager != null)
        {
            mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            // When a proximity sensor exists, the camera is never set up.
            if (mProximity != null)
            {
                return;
            }
        }

        // no proximity sensor: fall back to the camera
        if(Build.HARDWARE.equals("universal5433"))
        {
            // This hardware string selects the fixed table entry instead of discovering a camera.
            initCamera(CAM_SAMSUNG_GAL_S);
        }
        else {
            initCamera(CAMERA);
        }
    }


    private void initCamera(final int _camID)
    {
        camID = _camID;
        // Camera2 needs API 21; below that, initialized stays false.
        if (Build.VERSION.SDK_INT < 21)
            return;

        int permissionState = myActivity.havePermission(MainActivity.PERMISSION_ID_CAMERA);

        // Permission is requested only once until pause() resets the flag. Unless paused, the
        // setup is retried after 2 s and skipped if another path has already initialized.
        if ((permissionState == PackageManager.PERMISSION_DENIED) || (permissionState == MainActivity.PERMISSION_GETTING)) {
            if (haveAskedForPermission == false) {
                myActivity.askUserForPermission(MainActivity.PERMISSION_ID_CAMERA);
                haveAskedForPermission = true;
            }

            if (paused) {
                return;
            } else {
                (new Handler()).postDelayed(new Runnable() {
                    int camID = _camID;
                    public void run() {
                        if (!initialized) initCamera(camID);
                    }
                },2000);
                return;
            }
        }

        //examine available cameras:
        CameraManager manager = (CameraManager)myActivity.getSystemService(Context.CAMERA_SERVICE);
        try {
            if (camID == CAMERA) {
                // The first camera that is not back-facing and has a stream map is used. Its first
                // fps range is taken, and its smallest JPEG size by area sets the reader size.
                for (String id : manager.getCameraIdList()) {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);

                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                        continue;
                    }

                    CAM_ID[CAMERA] = new String(id);

                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (map == null) {
                        continue;
                    }

                    Range<Integer>[] fpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

                    range[CAMERA] = new int[] {fpsRanges[0].getLower(), fpsRanges[0].getUpper()};

                    Size smallestSize = Collections.min(
                            Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)),
                            new CompareSizesByArea()
                    );


                    // The device opened is the first front-facing one returned by getCamera. id
                    // only supplies the fps range and size.
                    manager.openCamera(getCamera(manager), mStateCallback, null);

                    // Frames arrive as YUV_420_888, with up to 10 held in the reader.
                    mImageReader = ImageReader.newInstance(smallestSize.getWidth(), smallestSize.getHeight(), ImageFormat.YUV_420_888, 10);
                    mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, null);
                    break;
                }
            } else {
                manager.openCamera(CAM_ID[camID], mStateCallback, null);

                mImageReader = ImageReader.newInstance(CAM_DIMENSIONS[camID][0], CAM_DIMENSIONS[camID][1], ImageFormat.YUV_420_888, 10);
                mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, null);
            }

            // Set once opening has been requested; mCamera arrives later, asynchronously, in
            // onOpened.
            initialized = true;

            return;
        } catch (CameraAccessException e) {
            // initialized stays false, so the wait thread keeps polling.
            Log.e(TAG, e.getMessage());
        }

        return;
    }

    /**
     * Runs off the main thread. It posts initCamera to the main looper, because initCamera creates
     * Handlers, then polls every 200 ms until permission is settled, the camera is initialized and
     * the reader has a surface. pause() ends it early.
     */
    class WaitForCamPermissionAndStart extends Thread {
        public void run() {
            paused = false;
            started = false;

            if (initialized == false) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        initCamera(camID);
                    }
                });
            }

            int permissionState = myActivity.havePermission(MainActivity.PERMISSION_ID_CAMERA);
            // Because of short-circuit order, getSurface is reached only once initialized is true.
            while ((permissionState ==  MainActivity.PERMISSION_GETTING) ||
                    (initialized == false) ||
                    (mImageReader.getSurface() == null)) {
                try {
                    sleep(200);
                } catch (InterruptedException e) {
                }

                if (paused) {
                    return;
                }

                permissionState = myActivity.havePermission(MainActivity.PERMISSION_ID_CAMERA);
            }
        }
    }
    /**
     * Polls every 250 ms on the caller's looper, without blocking it, until the wait thread ends
     * or pause() is called.
     * The capture session is then created 2 s later, and only if permission is granted.
     */
    private void waitForCamPermissionAndStart() {
        final WaitForCamPermissionAndStart waitForPermission = new WaitForCamPermissionAndStart();
        waitForPermission.start();
        (new Handler()).postDelayed(new Runnable() {
            public void run() {
                if (paused) {
                    return;
                }
                if (waitForPermission.isAlive()) {
                    (new Handler()).postDelayed(this, 250);
                    return;
                }
                createSessionIfPermitted();
            }
        }, 250);
    }

    /**
     * Only a granted permission leads on. mCamera is set asynchronously by onOpened, and session
     * creation runs 2 s later.
     */
    private void createSessionIfPermitted() {
        // create the capture session with a delay
        int permissionState = myActivity.havePermission(MainActivity.PERMISSION_ID_CAMERA);
        if (permissionState == PackageManager.PERMISSION_GRANTED){
            (new Handler()).postDelayed(new Runnable() {
                public void run() {
                    try {
                        Surface surface = mImageReader.getSurface();

                        mCamera.createCaptureSession(Arrays.asList(surface),
                                sessionStateCallback,
                                null);
                        // Lets the 1 s update poll begin acting.
                        started = true;
                    } catch (CameraAccessException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }   //run
            },2000);
        }
    }

    public void start()
    {
        if (mSensorManager != null && mProximity != null)
        {
            mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            waitForCamPermissionAndStart();

            // Each start bumps the generation, so poll loops left over from an earlier start see a
            // mismatch and stop. For example, after two starts the first loop holds 1 while the
            // field holds 2.
            final int generation = ++updateGeneration;
            (new Handler()).postDelayed(new Runnable() {
                public void run() {
                    if (generation != updateGeneration) {
                        return;
                    }
                    if ((paused == false) && (started == true)) {
                        update();
                    }
                    (new Handler()).postDelayed(this, 1000);
                } //run
            }, 3000);
        }
    }

    public void pause()
    {
        paused = true;
        // Cleared so the next start may ask for permission again.
        haveAskedForPermission = false;

        if (mProximity != null) mSensorManager.unregisterListener(this, mProximity);

        // On the proximity path, or before a session exists, nothing more is released here.
        if (mSession == null) return;

        // Copied into finals so that the delayed close acts on these objects even if a later
        // initCamera replaces the static fields.
        final CameraDevice camera = mCamera;
        final ImageReader reader = mImageReader;
        // Forces the next start to set up the camera again.
        initialized = false;

        try {
            mSession.stopRepeating();
            mSession.abortCaptures();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        (new Handler()).postDelayed(new Runnable() {
            public void run() {
                Log.i("pause", "mSession.close();");
                mSession.close();
                if (camera != null) camera.close();
                if (reader != null) reader.close();
            }
        },2000);

        Log.i("CAM", "pause_end");
    }

    /**
     * Requests one capture after wait ms, if a session exists and sensing is not paused.
     * onImageAvailable calls this again for each frame, which forms the repeating loop that
     * pause() breaks.
     */
    void exposeInMs(int wait) {
        (new Handler()).postDelayed(new Runnable() {
            public void run() {
                try {
                    if (mSession != null) {
                        if (paused != true) {
                            mSession.capture(createCaptureRequest(), null, null);
                        }
                    }
                } catch (CameraAccessException e) {
                    Log.e(TAG, e.getMessage());
                }
            } //run
        }, wait);
    }

    /**
     * Returns the first front-facing camera id, or null when there is none or access fails.
     */
    public String getCamera(CameraManager manager) {
        try {
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics
                        = manager.getCameraCharacteristics(cameraId);
                int cOrientation = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (cOrientation == CameraCharacteristics.LENS_FACING_FRONT) return cameraId;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            float tempDistance = event.values[0];
            // A distance within ±0.01 counts as covered; any other reading counts as uncovered.
            if (tempDistance >= - 0.01 && tempDistance <= 0.01)
            {
                Log.i(TAG, "PROXIMITY Sensor -> covered");
                integratedSensor = 1;
            }
            else
            {
                integratedSensor = 0;
                Log.i(TAG, "PROXIMITY Sensor -> covered");
            }
            // Posted on every proximity event, not only when the state changes.
            Message msg = Message.obtain(myActivity.mMsgHandler, MainActivity.MSG_CAM_COVER_STATE_CHANGED);

            myActivity.mMsgHandler.sendMessage(msg);
        }
    }

    private void update() {
        boolean isCov = isCovered(threshold);
        // Posts the message only when the camera result changes.
        if (wasCovered != isCov) {
            Message msg = Message.obtain(myActivity.mMsgHandler, MainActivity.MSG_CAM_COVER_STATE_CHANGED);
            myActivity.mMsgHandler.sendMessage(msg);
            Log.i("Refresh", String.format("REFRESH value = %d ( %d )", value, threshold));
            wasCovered = isCov;
        }
    }

    public static boolean isCovered()
    {
        // A known proximity result takes precedence over the camera value.
        if (integratedSensor == 0) return false;
        if (integratedSensor == 1) return true;

        return isCovered(threshold);
    }

    public static boolean isCovered(int _threshold)
    {
        // After a frame, value is either 0 or threshold + 1, so with the default threshold of 40,
        // 0 reads as covered and 41 as uncovered.
        return value < _threshold;
    }

    private void processImage(Image image)
    {
        // Guards against overlapping calls.
        if (isProcessing)
        {
            return;
        }

        if (image == null) return;

        isProcessing = true;

        Image.Plane[] planes = image.getPlanes();

        if (planes[0].getBuffer() == null)
        {
            return;
        }

        // The samples are spread across the buffer at height*i + 3*i: with height 480, they are 0,
        // 483 and so on up to 71967 for i = 149.
        int height = image.getHeight();
        int sum = 0;

        ByteBuffer input = planes[0].getBuffer();

        for (int i=0; i<NO_PIX_TO_COMPARE; i++) {
            // Adding 256 and taking % 256 turns the signed byte into 0..255: -56 becomes 200.
            sum += (input.get(height * i + i * 3) + 256) % 256;
        }
        int mean = sum/NO_PIX_TO_COMPARE;

        // Example: 150 samples that each differ from the mean by 12 give 150*144 = 21600 ≤ 22000,
        // which counts as covered; a difference of 13 gives 25350, which counts as uncovered.
        sum = 0;
        for (int i=0; i<NO_PIX_TO_COMPARE; i++) {
            int tempSum = mean-(input.get(height * i + i * 3) + 256) % 256;
            sum += tempSum*tempSum;
        }

        // a uniform (covered) image has a small squared deviation
        value = (sum > DQUAD_VAL_MAX ? threshold + 1 : 0);

        isProcessing = false;
    }

    CaptureRequest.Builder builder;

    private CaptureRequest createCaptureRequest() {
        try {
            // Each request is a still-capture template with the fps range for camID, aimed at the
            // reader surface; null is returned if access fails.
            builder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);

            Range<Integer> r = Range.create(range[camID][0], range[camID][1]);
            builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, r);

            builder.addTarget(mImageReader.getSurface());
            return builder.build();

        } catch (CameraAccessException e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }


    /**
     * Orders sizes by pixel area; initCamera uses it with Collections.min to pick the smallest
     * output size.
     */
    static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * Set by the camera and session callbacks and shared across instances; pause() closes them.
     */
    private static CameraDevice mCamera;
    private static CameraCaptureSession mSession;
    private static ImageReader mImageReader;

    //Camera_2
    private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            mCamera = camera;
        }

        @Override
        public void onDisconnected(CameraDevice camera) { }

        @Override
        public void onError(CameraDevice camera, int error) { }
    };

    private CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            // Storing the session enables exposeInMs, and the first capture follows after INTERVAL
            // ms.
            mSession = session;
            exposeInMs(INTERVAL);
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) { }
    };

    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) {
        Log.i("dist-accu", "" + arg1);
    }

    /**
     * Delay in ms between handling one frame and requesting the next capture.
     */
    private int INTERVAL = 500;
    private ImageReader.OnImageAvailableListener mOnImageAvailableListener =
            new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    // Skips reentry while a frame is being handled; acquireLatestImage drops any
                    // older queued frames.
                    if (acqStarted) {
                        return;
                    }

                    acqStarted = true;
                    final Image image = reader.acquireLatestImage();
                    processImage(image);

                    if (image != null) {
                        // Closing returns the image to the reader, which holds at most 10.
                        image.close();
                    }

                    acqStarted   = false;

                    // Each handled frame schedules the next capture, which keeps the loop running.
                    exposeInMs(INTERVAL);

                }
            };

    boolean isProcessing = false;
    /**
     * Generation of the current update poll loop; see start().
     */
    private int updateGeneration = 0;
} //class
