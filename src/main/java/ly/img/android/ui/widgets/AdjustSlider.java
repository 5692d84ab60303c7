/*
 * A TextView-based scale slider: it draws tick marks centred on the current value, fades them out
 * toward both edges, dims them behind the value label, and changes the value on a horizontal drag.
 * One value unit maps to 10 dp on screen, both for tick spacing and for drag distance. Every
 * change goes through applyValue, which clamps to [min, max], refreshes the label and its bounds,
 * redraws and notifies the listener, telling it whether the user made the change. onSizeChanged
 * supplies the slider bounds and the fade gradient that dispatchDraw relies on.
 */
package ly.img.android.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

import ly.img.android.sdk.utils.TransformedMotionEvent;

public class AdjustSlider extends TextView {

    private Paint tickPaint;
    private LinearGradient fadeGradient;
    private RectF sliderBounds;
    private float value;
    private Paint overlayPaint;
    private float density;
    private RectF textBounds;
    private float max;
    private float min;
    private Paint fadePaint;
    private AdjustBarChangeListener changeListener;
    /**
     * Value at the start of the current gesture. Each move is applied relative to it, so offsets
     * don't accumulate.
     */
    private float dragStartValue;

    public AdjustSlider(Context context) {
        this(context, null);
    }

    public AdjustSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdjustSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        sliderBounds = new RectF();
        value = 0;
        density = 1;
        textBounds = new RectF();
        max = 360;
        min = -360;
        dragStartValue = 0;

        tickPaint = new Paint();
        tickPaint.setStyle(Paint.Style.FILL);
        tickPaint.setColor(0x99FFFFFF);
        tickPaint.setStrokeWidth(density * 2);

        overlayPaint = new Paint();
        overlayPaint.setColor(0x66000000);
        // DST_IN keeps the layer's existing pixels scaled by this paint's alpha, so drawing it
        // over textBounds dims the ticks there to 0x66/0xFF of their alpha.
        overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        fadePaint = new Paint();
        // Once onSizeChanged sets its gradient, DST_IN multiplies the ticks by the gradient alpha:
        // opaque at the centre, transparent at both edges.
        fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        density = getResources().getDisplayMetrics().density;

        setGravity(Gravity.CENTER);

        // textBounds computed here uses still-empty sliderBounds; onSizeChanged recomputes it.
        updateText();
    }

    protected void updateText() {
        // The cast truncates to whole tenths toward zero. 12.37 becomes 123 and is shown as 12.3;
        // -0.05 becomes 0 and is shown as 0.0.
        float tenths = (int) (value * 10);
        tenths = Math.round(tenths);

        String text;

        if (tenths % 10 == 0) {
            text = tenths / 10 + "";
        } else {
            text = tenths / 10 + "";
        }

        setText(text);

        float textWidth = getPaint().measureText(text);

        Paint.FontMetrics pfMetrics = getPaint().getFontMetrics();

        float textHeight = pfMetrics.bottom - pfMetrics.top;

        // Text bounds are centered in sliderBounds.
        textBounds.set(sliderBounds.centerX() - textWidth / 2, sliderBounds.centerY() - textHeight / 2,
                sliderBounds.centerX() + textWidth / 2, sliderBounds.centerY() + textHeight / 2);
    }

    protected void applyValue(float value, boolean fromUser) {
        // Clamps into range; with the defaults, 400 becomes 360. The listener receives the clamped
        // value.
        this.value = Math.max(Math.min(value, max), min);
        updateText();

        invalidate();

        if (changeListener != null) {
            changeListener.onValueChanged(this, this.value, fromUser);
        }
    }

    protected void drawTicks(Canvas canvas, float top, float width, float value) {
        RectF rect = new RectF(0, 0, 2 * density, 2 * density);
        // Each unit is 10 dp wide, so this is how many units fit in half the width. For example, a
        // width of 300 px at density 2 fits 15 units, 7.5 per side, so at value 5 the visible
        // range is -2.5 to 12.5.
        float halfGapScreen = width / (10 * density) / 2;
        float startVisible = value - halfGapScreen;
        float endVisible = value + halfGapScreen;

        int first = (int) Math.floor(startVisible);

        int last = (int) Math.ceil(endVisible);

        for (int i = first; i < last; i++) {
            if (i >= min && i <= max) {
                // x is measured from the left edge, so the current value lands at width / 2. Ticks
                // outside [min, max] are skipped.
                float x = (i - startVisible) * 10 * density;

                if (i == 0) {
                    // The zero tick is 6 dp tall; the other ticks are 2 dp squares.
                    canvas.drawRect(new RectF(x, top - 3 * density, x + 2 * density, top + 3 * density),
                            tickPaint);
                } else {
                    rect.offsetTo(x, top - 1 * density);
                    canvas.drawRect(rect, tickPaint);
                }
            }
        }
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        // The offscreen layer lets the DST_IN paints mask only the ticks. restore then composites
        // the masked result onto the canvas.
        canvas.saveLayer(sliderBounds, null, Canvas.ALL_SAVE_FLAG);

        drawTicks(canvas, sliderBounds.centerY(), sliderBounds.width(), value);

        canvas.drawRect(sliderBounds, fadePaint);

        canvas.drawRect(textBounds, overlayPaint);

        canvas.restore();

        super.dispatchDraw(canvas);
    }

    public float getMax() {
        return max;
    }

    public float getMin() {
        return min;
    }

    public float getValue() {
        return value;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
        super.onSizeChanged(w, h, oldWidth, oldHeight);

        sliderBounds.set(0, 0, w, h);
        // Recomputes textBounds now that sliderBounds has a real centre.
        updateText();

        // Alpha runs from transparent at x = 0 to opaque at the centre and back to transparent at
        // w.
        fadeGradient = new LinearGradient(0, 0, w, 0, new int[]{0x00000000, 0xFF000000, 0x00000000},
                new float[]{0, 0.5f, 1}, Shader.TileMode.CLAMP);

        fadePaint.setShader(fadeGradient);

        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The event still goes to TextView, but true is always returned so the slider keeps
        // receiving the whole gesture.
        super.onTouchEvent(event);

        TransformedMotionEvent tEvent = new TransformedMotionEvent(event);

        if (tEvent.isNewGesture()) {
            // A new gesture starts a new drag; later moves are relative to the value at that point.
            dragStartValue = value;
        } else {
            TransformedMotionEvent.TransformDiff diff = tEvent.getTransformDiff();

            if (diff != null) {
                // A positive xDiff lowers the value by one unit per 10 dp; for example, xDiff 40
                // at density 2 subtracts 2 from dragStartValue.
                applyValue(dragStartValue - diff.xDiff / (10 * density), true);
            }
        }

        return true;
    }

    public void setChangeListener(AdjustBarChangeListener listener) {
        changeListener = listener;
    }

    /**
     * Changing the range does not re-clamp the current value; the new bounds apply on the next
     * applyValue.
     */
    public void setMax(float max) {
        this.max = max;
    }

    public void setMin(float min) {
        this.min = min;
    }

    public void setValue(float value) {
        // Programmatic updates reach the listener with fromUser false.
        applyValue(value, false);
    }

    /**
     * Receives every clamped value set through applyValue, including programmatic ones.
     */
    public interface AdjustBarChangeListener {

        void onValueChanged(AdjustSlider bar, float value, boolean fromUser);

    }

}
