package ly.img.android.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import ly.img.android.AuthorizationException;
import ly.img.android.PESDK;
import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.config.ImageStickerConfig;
import ly.img.android.sdk.models.config.TextStickerConfig;
import ly.img.android.sdk.models.state.ColorAdjustmentSettings;
import ly.img.android.sdk.models.state.EditorMenuState;
import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.models.state.FocusSettings;
import ly.img.android.sdk.models.state.ImgLyConfig;
import ly.img.android.sdk.models.state.TransformSettings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.operator.Export;
import ly.img.android.sdk.tools.FocusEditorTool;
import ly.img.android.sdk.tools.StickerEditorTool;
import ly.img.android.sdk.views.EditorPreview;
import ly.img.android.sdk.views.ProgressView;
import ly.img.android.test.Fixtures;

import static org.junit.Assert.assertEquals;

/**
 * The SDK's start, as a host app runs it: init, the editor on screen, a few edits, the export.
 * Run it with {@code mvn test -Dtest=EditorExample}; {@code -Dexample.input=<photo.jpg>} and
 * {@code -Dexample.output=<folder>} choose the photo and where the results go (default: a photo
 * it writes itself, and target/example).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorExample {

    @Test
    public void editAndExport() throws Exception {
        File outDir = new File(System.getProperty("example.output", "target/example"));
        outDir.mkdirs();
        String input = System.getProperty("example.input");
        // Without example.input the photo is written at 640 x 480, the size the numbers below use.
        File photo = input != null ? new File(input)
                : Fixtures.writeJpeg(new File(outDir, "photo.jpg"), Fixtures.quarters(640, 480));

        // The host's Activity and the SDK's init: the licence check refuses, the app goes on behind it.
        Activity activity = Robolectric.setupActivity(Activity.class);
        try {
            // A refused licence throws; the example logs it and goes on with the app context set.
            PESDK.init(activity.getApplicationContext());
        } catch (AuthorizationException e) {
            System.out.println("Licence check: " + e.getMessage() + " (going on behind it)");
        }
        StateHandler stateHandler = new StateHandler(activity);

        // The photo as source, the editor (LayerView with UIOverlay) on screen, and the export's
        // ProgressView over it, hidden until an export starts.
        EditorPreview editor = Fixtures.editor(activity, stateHandler, photo);
        ProgressView progress = new ProgressView(activity);
        // GONE until an export starts, so it takes no room in the editor.
        progress.setVisibility(View.GONE);
        editor.addView(progress);
        EditorShowState showState = stateHandler.getStateModel(EditorShowState.class);

        // An image sticker and a text sticker, through the sticker tool.
        EditorMenuState menu = stateHandler.getStateModel(EditorMenuState.class);
        ImgLyConfig config = stateHandler.getStateModel(ImgLyConfig.class);
        // Set the tool first: the cast below fails if any other tool is current.
        menu.setToolByClass(StickerEditorTool.class);
        StickerEditorTool stickers = (StickerEditorTool) menu.getCurrentTool();
        // The first sticker of the first list must be an image sticker, or the cast throws.
        stickers.addImageSticker((ImageStickerConfig) config.getStickerLists().get(0).getStickerList().get(0));
        stickers.addTextSticker(new TextStickerConfig("Hello", Paint.Align.LEFT, config.getFonts().get(0), Color.BLACK, Color.YELLOW));
        menu.resetToMenu();

        // The middle of the photo cropped, a quarter turn, brighter, and a radial focus.
        Rect image = showState.getImageRect();
        TransformSettings transform = stateHandler.getStateModel(TransformSettings.class);
        // A quarter of the image rect cut from each side keeps the middle half each way: 640 x 480
        // gives 320 x 240.
        transform.setCropRect(new MultiRect(new RectF(image.left + image.width() / 4f, image.top + image.height() / 4f,
                image.right - image.width() / 4f, image.bottom - image.height() / 4f)));
        // A quarter turn swaps the sides: 320 x 240 becomes 240 x 320, which the checks at the end
        // expect.
        transform.setRotation(90);
        stateHandler.getStateModel(ColorAdjustmentSettings.class).setBrightness(0.2f);
        stateHandler.getStateModel(FocusSettings.class).setMode(FocusEditorTool.MODE.RADIAL).setIntensity(1f)
                .setPosition(new BigDecimal("0.5"), new BigDecimal("0.5"), 0, new BigDecimal("0.2"));

        // The export, as the host assembles it: the operator chain run in the background.
        File edited = new File(outDir, "edited.jpg");
        // REPLACE_EXISTING lets a rerun overwrite the last result under the same name.
        Files.copy(Export.run(stateHandler).toPath(), edited.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Bitmap result = BitmapFactory.decodeFile(edited.getPath());
        System.out.println("Exported " + edited.getAbsolutePath() + ": " + result.getWidth() + " x "
                + result.getHeight() + ", " + edited.length() + " bytes");
        File screenshot = new File(outDir, "editor.png");
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            // PNG is lossless, so the quality 100 is ignored.
            Fixtures.snapshot(editor).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Editor screen " + screenshot.getAbsolutePath());

        Bitmap source = BitmapFactory.decodeFile(photo.getPath());
        // Width against source height because of the quarter turn; 2 pixels allow for rounding the
        // float crop edges.
        assertEquals(source.getHeight() / 2, result.getWidth(), 2);
        assertEquals(source.getWidth() / 2, result.getHeight(), 2);
    }
}
