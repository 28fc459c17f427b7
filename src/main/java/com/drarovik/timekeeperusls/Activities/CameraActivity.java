package com.drarovik.timekeeperusls.Activities;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;

import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.Debugger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Takes one or more photos for an attachment, saves each as a JPEG file in app-private storage
 * and returns RESULT_OK with the file paths in the "result" string list extra.
 */
public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback {

    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private boolean surfaceReady = false;
    private Button btnCapture, btnDone;
    private final ArrayList<String> photoPaths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_capture);
        setTitle("Take Photo");
        surfaceHolder = ((SurfaceView) findViewById(R.id.svCameraPreview)).getHolder();
        surfaceHolder.addCallback(this);
        btnCapture = findViewById(R.id.btnCapture);
        btnCapture.setOnClickListener(view -> takePicture());
        btnDone = findViewById(R.id.btnDone);
        btnDone.setOnClickListener(view -> {
            setResult(photoPaths.isEmpty() ? RESULT_CANCELED : RESULT_OK,
                    new Intent().putStringArrayListExtra("result", photoPaths));
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Opens the back camera, or the first camera when there is none. Pictures are limited to
     * about 1.2 megapixels so each file stays under the forms' 1 MB attachment limit.
     */
    private void openCamera() {
        try {
            camera = Camera.open();
            int rotation = 90;
            if (camera == null) {
                camera = Camera.open(0);
                rotation = 270;
            }
            camera.setDisplayOrientation(90);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setRotation(rotation);
            parameters.setJpegQuality(85);
            Camera.Size best = null;
            for (Camera.Size size : parameters.getSupportedPictureSizes()) {
                if (size.width * size.height <= 1280 * 960 && (best == null || size.width * size.height > best.width * best.height)) {
                    best = size;
                }
            }
            if (best != null) {
                parameters.setPictureSize(best.width, best.height);
            }
            camera.setParameters(parameters);
        } catch (Exception e) {
            Debugger.logD("openCamera " + e.getMessage());
        }
        startPreview();
    }

    private void startPreview() {
        if (camera == null || !surfaceReady) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            Debugger.logD("startPreview " + e.getMessage());
        }
    }

    private void takePicture() {
        if (camera == null) {
            return;
        }
        btnCapture.setEnabled(false);
        try {
            camera.takePicture(null, null, (data, shot) -> {
                savePhoto(data);
                btnCapture.setEnabled(true);
                startPreview();
            });
        } catch (RuntimeException e) {
            Debugger.logD("takePicture " + e.getMessage());
            btnCapture.setEnabled(true);
        }
    }

    private void savePhoto(byte[] data) {
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
        File file = new File(getDir("my_images", MODE_PRIVATE), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            photoPaths.add(file.getAbsolutePath());
            btnDone.setText("Done (" + photoPaths.size() + ")");
        } catch (IOException e) {
            Debugger.logD("savePhoto " + e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera != null) {
            camera.stopPreview();
        }
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
