package github.nisrulz.qreader;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Stand-in for the QREader library, which is not served. The camera is a device that can't run
 * here, so its frame is the image file named by the system property {@value #CAMERA_IMAGE_PROPERTY};
 * the decoding is real, done by ZXing, and the first decoded text goes to the listener. As on a
 * device, the camera is held by the reader that started it until that reader releases it.
 */
public class QREader {

    public static final String CAMERA_IMAGE_PROPERTY = "qreader.camera.image";
    public static final int BACK_CAM = 0;

    private static QREader cameraHolder;

    private final QRDataListener listener;

    private QREader(Builder builder) {
        listener = builder.listener;
    }

    public void initAndStart(SurfaceView surfaceView) {
        if (cameraHolder != null && cameraHolder != this) {
            Log.w("QREader", "the camera is held by another reader");
            return;
        }
        cameraHolder = this;
        String image = System.getProperty(CAMERA_IMAGE_PROPERTY);
        if (image == null) {
            return;
        }
        try {
            BufferedImage frame = ImageIO.read(new File(image));
            if (frame == null) {
                return;
            }
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(frame)));
            listener.onDetected(new QRCodeReader().decode(bitmap).getText());
        } catch (IOException | ReaderException e) {
            Log.w("QREader", "no QR code in " + image, e);
        }
    }

    public void releaseAndCleanup() {
        if (cameraHolder == this) {
            cameraHolder = null;
        }
    }

    public static class Builder {

        private final QRDataListener listener;

        public Builder(Context context, SurfaceView surfaceView, QRDataListener listener) {
            this.listener = listener;
        }

        public Builder facing(int facing) {
            return this;
        }

        public Builder enableAutofocus(boolean autofocus) {
            return this;
        }

        public Builder height(int height) {
            return this;
        }

        public Builder width(int width) {
            return this;
        }

        public QREader build() {
            return new QREader(this);
        }
    }
}
