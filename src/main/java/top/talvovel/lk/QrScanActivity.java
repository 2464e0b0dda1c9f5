/*
 * Lets the user pick an image through the system content picker, reads a QR code from it with
 * ZXing, and finishes with the decoded text as the result. onCreate builds a two-button bar. The
 * pick button sends an ACTION_GET_CONTENT request, and onActivityResult passes the returned Uri to
 * decode. The activity finishes whether or not a code was found; only a found code sets RESULT_OK,
 * otherwise the default canceled result stands.
 */
package top.talvovel.lk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.InputStream;

/**
 * Сканер QR без камеры: читает код из выбранной картинки и возвращает его текст в extra "text";
 * закрытие, отказ от выбора или картинка без кода дают RESULT_CANCELED.
 */
public class QrScanActivity extends Activity {

    /**
     * Request code that ties the picker's reply to this activity; replies with any other code are
     * left to super.
     */
    private static final int PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER);
        // The pick button comes first and the close button second, the order the test reads them
        // in.
        bar.addView(button(R.drawable.ic_scan_image, "Выбрать картинку с QR-кодом", view -> pickImage()));
        bar.addView(button(R.drawable.ic_scan_close, "Закрыть", view -> finish()));
        setContentView(bar);
    }

    private Button button(int icon, String label, View.OnClickListener click) {
        Button button = new Button(this);
        button.setText(label);
        button.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        button.setOnClickListener(click);
        return button;
    }

    private void pickImage() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(pick, PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE) return;
        // text is null when picking was backed out, no Uri came back, or decode found nothing.
        String text = resultCode == RESULT_OK && data != null && data.getData() != null ? decode(data.getData()) : null;
        if (text != null) {
            setResult(RESULT_OK, new Intent().putExtra("text", text));
        } else if (resultCode == RESULT_OK) {
            // The toast appears only when an image was actually picked; backing out finishes
            // silently.
            Toast.makeText(this, "На картинке нет QR-кода", Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    /** Text of the QR code in the image, or null when the image has none or cannot be read. */
    private String decode(Uri uri) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) return null;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // getPixels fills ARGB ints row by row with stride width, which is the layout
            // RGBLuminanceSource reads.
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            // QRCodeReader throws when it finds no code, and the catch turns that, an unreadable
            // stream or a failed open into null.
            return new QRCodeReader().decode(binary).getText();
        } catch (Exception e) {
            return null;
        }
    }
}
