/*
 * Robolectric tests of QR scanning driven through the page bridge. A scanQr call must start
 * QrScanActivity for a result, and the test acts as the user in that activity, answering the image
 * picker either with a rendered PNG or by backing out. The scan helper then hands the scanner's
 * result back to the main activity and returns the data of the page's reply. One test checks the
 * decoded text; the other checks that backing out and a blank image both reply cancelled with no
 * text.
 */
package top.talvovel.lk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import top.talvovel.lk.vpn.Page;

@RunWith(RobolectricTestRunner.class)
public class QrScanActivityTest {
    private final Page page = new Page();

    /** scanQr as the page calls it; in the picker the user picks image (or backs out when null). */
    private JSONObject scan(BufferedImage image) throws Exception {
        // post returns the call id; the reply arrives only after the scanner's result is passed
        // back below.
        String id = page.post("scanQr", "{}");
        ShadowActivity main = shadowOf(page.activity);
        IntentForResult scanner = null;
        // Polls for up to 5 s, pumping the page with next, until the main activity has started an
        // activity for result.
        for (long end = System.currentTimeMillis() + 5000; scanner == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            page.next(id);
            scanner = main.getNextStartedActivityForResult();
        }
        assertNotNull("scanner started", scanner);
        QrScanActivity activity = Robolectric.buildActivity(QrScanActivity.class, scanner.intent).setup().get();
        // The bar is the only child of the content frame, holding the pick and close buttons in
        // that order.
        ViewGroup bar = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Закрыть", ((Button) bar.getChildAt(1)).getText().toString());
        Button pick = (Button) bar.getChildAt(0);
        assertEquals("Выбрать картинку с QR-кодом", pick.getText().toString());
        assertNotNull(pick.getCompoundDrawables()[0]);
        pick.performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        if (image == null) {
            // Backing out is a canceled result with no data, the same as pressing back in the
            // picker.
            shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        } else {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            Uri uri = Uri.parse("content://test.images/picked.png");
            // The PNG bytes are served through the shadow content resolver under a content Uri,
            // which decode opens like a real picked file.
            shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        }
        // onActivityResult finishes in every branch, so the activity must be finishing here.
        assertTrue(activity.isFinishing());
        // Whatever result the scanner set, possibly none, is delivered to the main activity as the
        // reply to its request.
        main.receiveResult(scanner.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        return page.reply(id).getJSONObject("data");
    }

    private static BufferedImage qr(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        // Dark modules become black pixels and the rest white, in an RGB image with no alpha.
        for (int x = 0; x < 200; x++) for (int y = 0; y < 200; y++) image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
        return image;
    }

    @Test
    public void scanQrResolvesWithTheTextOfThePickedCode() throws Exception {
        assertEquals("vless://id@example.org:443#NL", scan(qr("vless://id@example.org:443#NL")).getString("text"));
    }

    @Test
    public void backingOutOrAnImageWithoutACodeGivesNoText() throws Exception {
        assertTrue(scan(null).getBoolean("cancelled"));
        // A new TYPE_INT_RGB image is all black and holds no code, so decode returns null and the
        // activity finishes canceled.
        JSONObject blank = scan(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB));
        assertFalse(blank.has("text"));
        assertTrue(blank.getBoolean("cancelled"));
    }
}
