package it.onit.servizisanita

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.SurfaceView

import androidx.appcompat.app.AppCompatActivity

import github.nisrulz.qreader.QRDataListener
import github.nisrulz.qreader.QREader

class QRCodeReaderActivity : AppCompatActivity() {

    companion object {
        val ACTION_RESULT = "it.onit.servizisanita.QRCodeReaderActivity.ACTION_RESULT"
        val ACTION_RESULT_VALUE = "it.onit.servizisanita.QRCodeReaderActivity.ACTION_RESULT_VALUE"
    }

    private lateinit var mQrReader: QREader
    private lateinit var mSurfaceView: SurfaceView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qrcode_reader)

        mSurfaceView = findViewById(R.id.camera_view)

        // The first decoded text is returned under ACTION_RESULT_VALUE and the activity finishes,
        // so only one scan is delivered per launch.
        val dataListener = QRDataListener { text ->
            val data = Intent(ACTION_RESULT)
            data.putExtra(ACTION_RESULT_VALUE, text)
            setResult(Activity.RESULT_OK, data)
            finish()
        }

        // The size is read in onCreate, before layout, so the surface view's height and width may
        // still be 0 here.
        mQrReader = QREader.Builder(this, mSurfaceView, dataListener)
                .facing(QREader.BACK_CAM)
                .enableAutofocus(true)
                .height(mSurfaceView.height)
                .width(mSurfaceView.width)
                .build()
    }

    /**
     * The reader is started on every resume so the camera comes back after the activity returns to
     * the foreground, and released on every pause so the camera is not held once the screen leaves.
     */
    override fun onResume() {
        super.onResume()
        mQrReader.initAndStart(mSurfaceView)
    }

    override fun onPause() {
        super.onPause()
        mQrReader.releaseAndCleanup()
    }
}
