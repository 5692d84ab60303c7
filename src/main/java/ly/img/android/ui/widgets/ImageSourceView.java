package ly.img.android.ui.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import ly.img.android.sdk.decoder.ImageSource;

/**
 * Image view that shows an {@link ImageSource}. Stateful sources are shown as their drawable, so
 * they follow the view's state; other sources are decoded to fit the view's size, and again when
 * the size changes. A view sized by wrap_content shows the image at its own size.
 */
public class ImageSourceView extends ImageView {

    private ImageSource imageSource;
    /**
     * True while this class sets the image itself, so the setImageDrawable override keeps
     * imageSource.
     */
    private boolean applyingSource = false;

    public ImageSourceView(Context context) {
        super(context);
    }

    public ImageSourceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageSourceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows the image of the source; null clears the view.
     */
    public void setImageSource(ImageSource imageSource) {
        // Stored first, so a decode that waits for a size finds the source in onSizeChanged.
        this.imageSource = imageSource;

        if (imageSource == null) {
            applyDrawable(null);
        } else if (imageSource.isStateful()) {
            applyDrawable(imageSource.getDrawable());
        } else {
            decodeSource();
        }
    }

    /**
     * Decodes the source to fit the space inside the padding. Until a view with a fixed or parent
     * dependent size is laid out, the old image stays and the decode waits for onSizeChanged.
     */
    private void decodeSource() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();

        if (width > 0 && height > 0) {
            applyBitmap(imageSource, width, height);
        } else {
            ViewGroup.LayoutParams lp = getLayoutParams();
            // Without layout params, or with wrap_content, the size follows the image and may
            // never come before one is shown; decode at the image's own size.
            if (lp == null || lp.width == ViewGroup.LayoutParams.WRAP_CONTENT
                    || lp.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                applyBitmap(imageSource, 0, 0);
            }
        }
    }

    /**
     * @param width  0 for the image's own size
     */
    private void applyBitmap(ImageSource source, int width, int height) {
        applyingSource = true;
        try {
            super.setImageBitmap(width > 0 ? source.getBitmap(width, height, true) : source.getBitmap());
        } finally {
            // Reset in finally, so a failed decode doesn't leave later direct images keeping the
            // old source.
            applyingSource = false;
        }
    }

    private void applyDrawable(Drawable drawable) {
        applyingSource = true;
        try {
            super.setImageDrawable(drawable);
        } finally {
            applyingSource = false;
        }
    }

    /**
     * An image set directly replaces the source, so later size changes keep it.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        if (!applyingSource) {
            imageSource = null;
        }
        super.setImageDrawable(drawable);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Stateful sources follow the view through their drawable, so a new size needs no decode.
        if (imageSource != null && !imageSource.isStateful()) {
            decodeSource();
        }
    }
}
