/*
 * Opens a camera preview that decodes a single barcode, then returns its text to the caller and
 * closes. The text is URL-encoded as UTF-8 and prefixed with the optional "prefix" extra from the
 * launching intent. It goes back under "result" with RESULT_OK. The preview is resumed and paused
 * along with the activity.
 */
package com.cysalio.raqmo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

// QRコードスキャンアクティビティです。
public class QRCodeReaderActivity extends AppCompatActivity {

    private static String TAG = "QRCodeReaderActivity";
    private CompoundBarcodeView mBarcodeView;

    // アクティビティが生成されたときに呼び出されます。
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.acivity_qrcodereader);

        mBarcodeView = findViewById(R.id.qrcode_preview);
        // decodeSingle fires the callback for one scan only, so the activity finishes after the
        // first result.
        mBarcodeView.decodeSingle(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                Bundle extras = getIntent().getExtras();
                // A missing extras bundle or a missing key both leave the prefix empty, so nothing
                // is prepended.
                String prefix = "";
                if (extras != null) {
                    prefix = extras.getString("prefix");
                    if (prefix == null) {
                        prefix = "";
                    }
                }

                String qrResult;
                try {
                    // For example, scanning "a b" with prefix "p=" yields "p=a+b", since
                    // URLEncoder turns spaces into plus signs.
                    qrResult = prefix + URLEncoder.encode(result.getText(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // Falls back to the raw, unencoded text if UTF-8 is unavailable.
                    qrResult = prefix + result.getText();
                }

                // Intentを使ったActivityをstartActivityForResultで呼び出した時に、返り値を受け取るには、以下のフローになります。
                // 1. 返り値を受け取るIntentを呼び出す
                // 2. Intentでセットした値をActivityの親にsetResultする
                // 3. セットした値をそのまま、onActivityResultの中で取りだす
                Intent intent = new Intent();
                intent.putExtra("result", qrResult);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        });
    }

    // アクティビティが再開するときに呼び出されます。
    @Override
    public void onResume() {
        super.onResume();
        mBarcodeView.resume();
    }

    // アクティビティが休止するときに呼び出されます。
    @Override
    public void onPause() {
        super.onPause();
        mBarcodeView.pause();
    }
}
