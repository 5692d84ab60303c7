/*
 * Maps each image format to the Decoder subclass that reads it, and creates that decoder by
 * reflection with the app's Resources plus either a resource id or a Uri. ImageSource detects the
 * format and then calls getDecoder here.
 */
package ly.img.android.sdk.decoder;

import android.content.res.Resources;
import android.net.Uri;

import java.lang.reflect.InvocationTargetException;

import ly.img.android.PESDK;
import ly.img.android.sdk.decoder.system.NativeSupportedDecoder;
import ly.img.android.sdk.decoder.vector.XmlDrawableDecoder;

/**
 * If a new format gets supported it has to be added to here
 * with an related decoders
 *
 */
public enum ImageFileFormat {
    /**
     * UNSUPPORTED and the deprecated GIF, BMP and TIFF entries all use NullDecoder, so their
     * decoders produce no bitmaps.
     */
    UNSUPPORTED(NullDecoder.class),

    /**
     * @deprecated GIF format is not yet supported
     */

    @Deprecated
    GIF(NullDecoder.class),

    /**
     * @deprecated BMP format is not yet supported
     */
    @Deprecated
    BMP(NullDecoder.class),

    /**
     * @deprecated TIFF format is not yet supported
     */
    @Deprecated
    TIFF(NullDecoder.class),
    PNG(NativeSupportedDecoder.class),
    JPEG(NativeSupportedDecoder.class),


    WEBP(NativeSupportedDecoder.class),
    XML_DRAWABLE(XmlDrawableDecoder.class);

    /**
     * The chosen class must declare public constructors taking (Resources, int) and (Resources,
     * Uri).
     */
    private Class<? extends Decoder> decoderClass;

    ImageFileFormat(Class<? extends Decoder> decoderClass) {
        this.decoderClass = decoderClass;
    }

    /**
     * Any reflection failure is printed and then rethrown as a RuntimeException naming the decoder
     * class.
     */
    public Decoder getDecoder(int resourceID) {
        try {
            return decoderClass.getConstructor(Resources.class, int.class).newInstance(PESDK.getAppResource(), resourceID);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        throw new RuntimeException("Decoder: " + decoderClass.getName() + " is broken");
    }

    /**
     * Works like the resource-id variant but takes the Uri constructor and does not print the
     * cause before throwing.
     */
    public Decoder getDecoder(Uri uri) {
        try {
            return decoderClass.getConstructor(Resources.class, Uri.class).newInstance(PESDK.getAppResource(), uri);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException("Decoder: " + decoderClass.getName() + " is broken");
        }
    }
}
