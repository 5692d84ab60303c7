package ly.img.android.sdk.decoder;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Parcel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import ly.img.android.R;
import ly.img.android.sdk.models.ImageSize;
import ly.img.android.sdk.models.constant.DrawableState;
import ly.img.android.test.Fixtures;

import static ly.img.android.sdk.decoder.ImageFileFormat.JPEG;
import static ly.img.android.sdk.decoder.ImageFileFormat.PNG;
import static ly.img.android.sdk.decoder.ImageFileFormat.WEBP;
import static ly.img.android.sdk.decoder.ImageFileFormat.XML_DRAWABLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * ImageSource from files, file:// URIs and resources (the framework's compiled vector and
 * selector drawables stand for XML resources; the project's res has none).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DecoderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void decodesPhotosPngsAndVectorsFromFilesUrisAndResources() throws Exception {
        withFrameworkPackage(Fixtures.activity());

        ImageSource photo = ImageSource.create(Fixtures.writeJpeg(tmp.newFile("photo.jpg"), Fixtures.quarters(400, 300)));
        assertSource(JPEG, 400, 300, photo);
        // The photo fitted into 100x75, its top right quarter: sampled by 4, green.
        Bitmap quarter = photo.getBitmap(new Rect(0, 0, 100, 75), new Rect(50, 0, 100, 38));
        assertSize(50, 38, quarter);
        assertTrue(Fixtures.near(Color.GREEN, quarter.getPixel(25, 19), 8));

        File pngFile = write(tmp.newFile("photo.png"), Bitmap.CompressFormat.PNG);
        ImageSource png = ImageSource.create(Uri.parse("file://" + pngFile.getAbsolutePath()));
        assertSource(PNG, 200, 100, png);
        assertEquals(Color.WHITE, png.getBitmap().getPixel(150, 75));
        // A state set takes the first state's format and size; each state decodes its own source.
        ImageSource states = ImageSource.create(
                new StateSource(DrawableState.fromStateSet(new int[]{android.R.attr.state_pressed}), Uri.fromFile(pngFile)),
                new StateSource(DrawableState.fromStateSet(null), Uri.fromFile(new File(tmp.getRoot(), "photo.jpg"))));
        assertSource(PNG, 200, 100, states);
        assertSize(200, 150, states.getBitmap(200, 200, true, new int[0]));
        assertTrue(states.getDrawable() instanceof StateListDrawable);
        // A parcel carries the states and their sources.
        Parcel parcel = Parcel.obtain();
        states.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ImageSource restored = ImageSource.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertSize(200, 100, restored.getBitmap(200, 200, true, new int[]{android.R.attr.state_pressed}));
        assertSize(200, 150, restored.getBitmap(200, 200, true, new int[0]));

        ImageSource placeholder = ImageSource.create(R.drawable.imgly_broken_or_missing_file);
        assertSource(PNG, 48, 48, placeholder);
        assertSize(24, 24, placeholder.getBitmap(24, 24, true));

        ImageSource vector = ImageSource.create(android.R.drawable.ic_info);
        assertSource(XML_DRAWABLE, 24, 24, vector);
        assertTrue(vector.isVector());
        Bitmap icon = vector.getBitmap(96, 48, true);
        assertSize(48, 48, icon);
        assertEquals(0, Color.alpha(icon.getPixel(1, 1)));
        assertTrue(Color.alpha(icon.getPixel(24, 6)) > 0);
    }

    @Test
    public void formatTableMissingAndUnknownFiles() throws Exception {
        Fixtures.activity();
        String[] headers = {"\u00FF\u00D8\u00FF\u00E0\0\u0010JFIF", "\u00FF\u00D8\u00FF\u00E1\0\0Exif", "\u00FF\u00D8\u00FF\u00DB",
                "\u0089PNG\r\n\u001A\n", "RIFF\u0010\0\0\0WEBPVP8 ", "<?xml version=", "\u00EF\u00BB\u00BF<vector",
                "\u0003\0\u0008\0", "GIF89a", ""};
        ImageFileFormat[] formats = {JPEG, JPEG, JPEG, PNG, WEBP, XML_DRAWABLE, XML_DRAWABLE, XML_DRAWABLE, XML_DRAWABLE, XML_DRAWABLE};
        for (int i = 0; i < headers.length; i++) {
            byte[] bytes = headers[i].getBytes(StandardCharsets.ISO_8859_1);
            assertEquals("header " + i, formats[i], ImageSource.readFormat(new ByteArrayInputStream(bytes)));
        }
        assertSource(WEBP, 200, 100, ImageSource.create(write(tmp.newFile("photo.webp"), Bitmap.CompressFormat.WEBP)));

        // A missing file: no format, no size, no image; the callers then draw their placeholder.
        ImageSource missing = ImageSource.create(new File(tmp.getRoot(), "missing.jpg"));
        assertEquals(ImageFileFormat.UNSUPPORTED, missing.getImageFormat());
        assertTrue(missing.getSize().isEmpty());
        assertNull(missing.getBitmap(10, 10, true));
        assertNull(missing.getBitmap(new Rect(0, 0, 10, 10), new Rect(0, 0, 10, 10)));
        assertNull(missing.getDrawable());

        // An unknown file is tried as XML and gives an empty image.
        File unknown = tmp.newFile("notes.txt");
        try (FileOutputStream out = new FileOutputStream(unknown)) {
            out.write("no image".getBytes(StandardCharsets.US_ASCII));
        }
        ImageSource none = ImageSource.create(unknown);
        assertEquals(XML_DRAWABLE, none.getImageFormat());
        assertEquals(0, Color.alpha(none.getBitmap(10, 10, true).getPixel(5, 5)));
    }

    @Test
    public void samplingFitsTheBoxAndRegionsMatchTheWhole() throws Exception {
        withFrameworkPackage(Fixtures.activity());

        ImageSource photo = ImageSource.create(Fixtures.writeJpeg(tmp.newFile("photo.jpg"), Fixtures.quarters(400, 300)));
        // In a square box the width limits (sample 4), not the height (3).
        assertSize(100, 75, photo.getBitmap(new Rect(0, 0, 100, 100), new Rect(0, 0, 100, 100)));
        // A region reaching past the image is clipped to it: the white bottom right corner.
        Bitmap corner = photo.getBitmap(new Rect(0, 0, 400, 300), new Rect(300, 200, 500, 400));
        assertSize(100, 100, corner);
        assertTrue(Fixtures.near(Color.WHITE, corner.getPixel(50, 50), 8));

        // A 24x48 XML drawable: fitted into 20x100 the width limits, filling it the height.
        ImageSource button = ImageSource.create(android.R.drawable.btn_default);
        assertSize(20, 40, button.getBitmap(20, 100, true));
        assertSize(50, 100, button.getBitmap(20, 100, false));
        Bitmap disabled = button.getBitmap(24, 48, true, new int[0]);
        assertFalse(disabled.sameAs(button.getBitmap(24, 48, true, new int[]{android.R.attr.state_enabled})));

        ImageSource vector = ImageSource.create(android.R.drawable.ic_info);
        Bitmap whole = vector.getBitmap(96, 96, true);
        Bitmap part = vector.getBitmap(new Rect(10, 10, 106, 106), new Rect(58, 10, 154, 58));
        assertSize(48, 48, part);
        assertTrue(part.sameAs(Bitmap.createBitmap(whole, 48, 0, 48, 48)));
    }

    /**
     * A device has the framework package; Robolectric's package manager needs it to open
     * android.resource://android/... streams.
     */
    private static void withFrameworkPackage(Activity activity) {
        PackageInfo framework = new PackageInfo();
        framework.packageName = "android";
        Shadows.shadowOf(activity.getPackageManager()).installPackage(framework);
    }

    private File write(File file, Bitmap.CompressFormat format) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Fixtures.quarters(200, 100).compress(format, 100, out);
        }
        return file;
    }

    private static void assertSource(ImageFileFormat format, int width, int height, ImageSource source) {
        assertEquals(format, source.getImageFormat());
        ImageSize size = source.getSize();
        assertEquals(width + "x" + height, size.width + "x" + size.height);
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
