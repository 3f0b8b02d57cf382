/*
 * Tests the QR code reader through MainActivity's raqmo-qrcode link. scan drives
 * QRCodeReaderActivity on Robolectric's camera: it registers a back camera and gives the preview a
 * SurfaceTexture so the camera opens. It then draws a QR code into a synthetic preview frame and
 * feeds that frame until the reader finishes, and returns the OK result. The test passes that
 * result to MainActivity.onActivityResult and checks which URL the WebView loads.
 */
package com.cysalio.raqmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.camera.CameraManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

public class QRCodeReaderTest extends AppTestBase {

    /** Runs the reader on a back camera (the device's part) that shows a QR code of the text; returns its result. */
    private static Intent scan(Intent request, String text) throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera 0 is registered as back-facing for the reader to open.
        ShadowCamera.addCameraInfo(0, back);
        QRCodeReaderActivity reader = Robolectric.buildActivity(QRCodeReaderActivity.class, request).setup().get();
        BarcodeView barcodeView = ((CompoundBarcodeView) reader.findViewById(R.id.qrcode_preview)).getBarcodeView();
        TextureView texture = (TextureView) ((ViewGroup) barcodeView).getChildAt(0);
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        // The texture listener is called by hand with the texture's size, and then the test polls
        // until the preview is active.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
        waitFor(barcodeView::isPreviewActive);

        // An NV21 frame: white, with the code drawn inside the framing rectangle.
        Size size = barcodeView.getPreviewSize();
        // An NV21 frame holds a full-size Y plane and a VU plane half that size, so it takes
        // width*height*3/2 bytes. The Y plane is filled with 0xFF and the chroma plane with 0x80.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, 0, size.width * size.height, (byte) 0xFF);
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 0x80);
        Rect rect = barcodeView.getPreviewFramingRect();
        // A width and height of 0 ask QRCodeWriter for the matrix at its own minimal size, one
        // cell per module.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
        // Each module becomes a square of scale by scale pixels, using the largest integer that
        // fits the framing rect's shorter side. For example, a matrix 37 wide in a rect whose
        // shorter side is 300 gives a scale of 8.
        int scale = Math.min(rect.width(), rect.height()) / code.getWidth();
        for (int y = 0; y < code.getHeight() * scale; y++) {
            for (int x = 0; x < code.getWidth() * scale; x++) {
                if (code.get(x / scale, y / scale)) {
                    // Dark modules set the luma byte at the rect's offset to 0, and the chroma
                    // plane is left alone.
                    frame[(rect.top + y) * size.width + rect.left + x] = 0;
                }
            }
        }
        // The camera is reached by reflection through the barcode view's CameraManager. The same
        // frame is fed to its preview callback on every poll until the reader finishes.
        Camera camera = ((CameraManager) ReflectionHelpers.getField(barcodeView.getCameraInstance(), "cameraManager")).getCamera();
        waitFor(() -> {
            shadowOf(camera).invokePreviewCallback(frame);
            return reader.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        return shadowOf(reader).getResultIntent();
    }

    @Test
    public void aScannedCodeOpensThePageItNames() throws Exception {
        MainActivity main = launch().get();
        WebView webView = webView(main);
        // The link must be claimed, and must start the reader for a result.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "raqmo-qrcode:https://example.org/?q="));
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(QRCodeReaderActivity.class.getName(), request.getComponent().getClassName());

        Intent result = scan(request, "a b&c");
        // The scanned text is URL-encoded and appended to the prefix that follows the scheme, so
        // "a b&c" becomes a+b%26c.
        assertEquals("https://example.org/?q=a+b%26c", result.getStringExtra("result"));
        // The result goes to onActivityResult with request code 1000, and the WebView then loads
        // that URL.
        main.onActivityResult(1000, Activity.RESULT_OK, result);
        assertEquals("https://example.org/?q=a+b%26c", loadedUrl(main));

        // Without a prefix the encoded text alone returns: no network URL, so nothing loads; nor without data.
        Intent plain = scan(new Intent(main, QRCodeReaderActivity.class), "a b&c");
        // With no prefix in the request, the result is the encoded text alone.
        assertEquals("a+b%26c", plain.getStringExtra("result"));
        main.onActivityResult(1000, Activity.RESULT_OK, plain);
        // Neither the bare encoded text nor a cancelled result with no data changes the loaded
        // URL.
        main.onActivityResult(1000, Activity.RESULT_CANCELED, null);
        assertEquals("https://example.org/?q=a+b%26c", loadedUrl(main));
    }
}
