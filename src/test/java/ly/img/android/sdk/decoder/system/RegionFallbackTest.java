/*
 * Checks that NativeSupportedDecoder gives the same regions whether it uses the region decoder or,
 * with regionDecodeNotWorking set, decodes the whole image and crops. A 400 x 300 quarters JPEG
 * runs through the same assertions both ways. A BMP read by the PNG decoder, and a resource read
 * by two decoders, then cover cropping on other sources.
 */
package ly.img.android.sdk.decoder.system;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import ly.img.android.R;
import ly.img.android.sdk.decoder.ImageFileFormat;
import ly.img.android.test.Fixtures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Where region decoding fails, the whole decode is cropped to the same region.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegionFallbackTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fallbackCropsTheRegionTheRegionDecoderGives() throws Exception {
        Fixtures.activity();
        Uri photo = Uri.fromFile(Fixtures.writeJpeg(tmp.newFile("photo.jpg"), Fixtures.quarters(400, 300)));
        RectF image = new RectF(0, 0, 400, 300);
        // Each pass builds a fresh decoder. true forces the decode-the-whole-and-crop path.
        for (boolean fallback : new boolean[]{false, true}) {
            NativeSupportedDecoder file = (NativeSupportedDecoder) ImageFileFormat.JPEG.getDecoder(photo);
            file.regionDecodeNotWorking = fallback;
            // The box is the whole image, so there is no sampling: region 200..400 x 0..150 is the
            // green top right quarter at full size, 200 x 150.
            Bitmap green = file.getBitmap(image, new RectF(200, 0, 400, 150));
            assertEquals(200, green.getWidth());
            assertEquals(150, green.getHeight());
            assertTrue(Fixtures.near(Color.GREEN, green.getPixel(100, 75), 8));
            // The region runs to 500 x 400, but the image ends at 400 x 300, which leaves
            // 300..400, 100 px wide.
            Bitmap white = file.getBitmap(image, new RectF(300, 200, 500, 400));
            assertEquals(100, white.getWidth());
            assertTrue(Fixtures.near(Color.WHITE, white.getPixel(50, 50), 8));
            // Shown at a quarter of its size, the photo is decoded sampled by 4.
            Bitmap sampled = file.getBitmap(new RectF(0, 0, 100, 75), new RectF(50, 0, 100, 37));
            // The box 100 x 75 is a quarter of 400 x 300. The region's width of 50 in box units
            // stays 50.
            assertEquals(50, sampled.getWidth());
            assertTrue(Fixtures.near(Color.GREEN, sampled.getPixel(25, 18), 8));
        }

        // A BMP, which the region decoder can't open: the whole decode is cropped instead.
        BufferedImage bmp = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 40 * 30; i++) {
            // Column i % 40, row i / 40: the left 20 columns are red, the right 20 green.
            bmp.setRGB(i % 40, i / 40, i % 40 < 20 ? 0xFF0000 : 0x00FF00);
        }
        File bmpFile = tmp.newFile("photo.bmp");
        ImageIO.write(bmp, "bmp", bmpFile);
        Bitmap right = ImageFileFormat.PNG.getDecoder(Uri.fromFile(bmpFile)).getBitmap(new RectF(0, 0, 40, 30), new RectF(20, 0, 40, 30));
        assertEquals(20, right.getWidth());
        assertEquals(Color.GREEN, right.getPixel(10, 15));

        // A resource sampled by 2: the fallback crops the sampled decode.
        NativeSupportedDecoder regions = (NativeSupportedDecoder) ImageFileFormat.PNG.getDecoder(R.drawable.imgly_icon_add);
        NativeSupportedDecoder whole = (NativeSupportedDecoder) ImageFileFormat.PNG.getDecoder(R.drawable.imgly_icon_add);
        whole.regionDecodeNotWorking = true;
        RectF icon = new RectF(0, 0, 24, 24);
        RectF part = new RectF(12, 6, 24, 18);
        // The region decoder's result is the reference. The part 12..24 of the 24 px box is 12 px
        // wide.
        Bitmap expected = regions.getBitmap(icon, part);
        assertEquals(12, expected.getWidth());
        assertTrue(expected.sameAs(whole.getBitmap(icon, part)));
    }
}
