package ly.img.android.sdk.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.PESDK;
import ly.img.android.R;
import ly.img.android.opengl.OpenGLES;
import ly.img.android.opengl.textures.Texture;
import ly.img.android.sdk.models.config.interfaces.ImageFilterInterface;
import ly.img.android.sdk.models.state.EditorLoadSettings;
import ly.img.android.sdk.utils.BitmapFactoryUtils;

/**
 * The "no filter" choice. It hands the source through unchanged: bitmaps are returned as they
 * are, and on GL the texture is drawn as it is. It has no state, so all instances are equal.
 */
public class NoneImageFilter implements ImageFilterInterface {

    public static final Parcelable.Creator<NoneImageFilter> CREATOR = new Parcelable.Creator<NoneImageFilter>() {
        @Override
        public NoneImageFilter createFromParcel(Parcel in) {
            return new NoneImageFilter(in);
        }

        @Override
        public NoneImageFilter[] newArray(int size) {
            return new NoneImageFilter[size];
        }
    };

    /**
     * The quad of ImageFilter: x, y, z then u, v per vertex, as a triangle strip over clip space.
     */
    private static final float[] quadVertices = new float[]{
        -1.0f, 1.0f, 0.0f, 0.0f, 1.0f,
        1.0f, 1.0f, 0.0f, 1.0f, 1.0f,
        -1.0f, -1.0f, 0.0f, 0.0f, 0.0f,
        1.0f, -1.0f, 0.0f, 1.0f, 0.0f,
    };

    /**
     * ImageFilter's default pass-through shaders: x scaled by uCRatio, then the MVP matrix; the
     * texture sampled unchanged.
     */
    private static final String vertexShaderSource =
        "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "uniform float uCRatio;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying mediump vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "vec4 scaledPos = aPosition;\n" +
            "scaledPos.x = scaledPos.x * uCRatio;\n" +
            "gl_Position = uMVPMatrix * scaledPos;\n" +
            "vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n";
    private static final String fragmentShaderSource =
        "precision mediump float;\n" +
            "varying mediump vec2 vTextureCoord;\n" +
            "uniform mediump #*SAMPLER_TYPE*# sTexture;\n" +
            "void main() {\n" +
            "gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * -1 matches no GL texture target, so the first draw builds the program.
     */
    private int textureTarget = -1;
    private int programId;
    private int vertexShaderId;
    private int fragmentShaderId;
    private int vertexBufferId;
    private int positionLocation;
    private int textureCoordLocation;
    private int mvpMatrixLocation;
    private int stMatrixLocation;
    private int ratioLocation;
    private int samplerLocation;

    public NoneImageFilter() {
    }

    /**
     * Nothing is parceled beyond the type.
     */
    protected NoneImageFilter(Parcel in) {
    }

    /**
     * @return the bitmap itself
     */
    @Override
    public Bitmap renderBitmap(Bitmap bitmap, float intensity, boolean highResolution) {
        return bitmap;
    }

    /**
     * Draws the texture unchanged over the quad. Must run with a current GL context; the program
     * is rebuilt when the texture target changes, because the sampler type depends on it.
     */
    @Override
    public synchronized void draw(Texture texture, float[] mvpMatrix, float[] stMatrix, float xOffset) {
        if (textureTarget != texture.getTextureTarget()) {
            createProgram(texture.getTextureTarget());
        }
        GLES20.glUseProgram(programId);
        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(stMatrixLocation, 1, false, stMatrix, 0);
        GLES20.glUniform1f(ratioLocation, xOffset);
        GLES20.glUniform1i(samplerLocation, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 5 * 4, 0);
        GLES20.glEnableVertexAttribArray(textureCoordLocation);
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, 5 * 4, 3 * 4);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(texture.getTextureTarget(), texture.getHandle());
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordLocation);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    @Override
    public boolean canRender() {
        return true;
    }

    /**
     * The unfiltered preview: the loaded photo's preview, else the default filter preview photo.
     */
    @Override
    public Bitmap getPreviewImage(int maxSize) {
        Bitmap preview = EditorLoadSettings.getPreviewBitmap();
        if (preview == null) {
            preview = BitmapFactoryUtils.decodeResource(PESDK.getAppResource(), R.drawable.imgly_filter_preview_photo);
        }
        return preview;
    }

    /**
     * Deletes the GL program, so the next draw builds it again. Needs the context it was built
     * in; repeated calls do nothing.
     */
    @Override
    public synchronized void reset() {
        if (textureTarget == -1) {
            return;
        }
        textureTarget = -1;
        GLES20.glDeleteProgram(programId);
        GLES20.glDeleteShader(vertexShaderId);
        GLES20.glDeleteShader(fragmentShaderId);
        GLES20.glDeleteBuffers(1, new int[]{vertexBufferId}, 0);
        programId = 0;
        vertexShaderId = 0;
        fragmentShaderId = 0;
        vertexBufferId = 0;
    }

    @Override
    public boolean hasIntensity() {
        return false;
    }

    @Override
    public boolean isAdjustable() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NoneImageFilter;
    }

    @Override
    public int hashCode() {
        return NoneImageFilter.class.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    private void createProgram(int textureTarget) {
        reset();
        OpenGLES openGL = OpenGLES.getInstance();
        vertexShaderId = openGL.loadShader(vertexShaderSource, GLES20.GL_VERTEX_SHADER);
        fragmentShaderId = openGL.loadShader(ImageFilter.prepareFragmentSource(fragmentShaderSource, textureTarget), GLES20.GL_FRAGMENT_SHADER);
        programId = openGL.createProgram(vertexShaderId, fragmentShaderId);
        vertexBufferId = openGL.createVertexBuffer(quadVertices);

        positionLocation = GLES20.glGetAttribLocation(programId, "aPosition");
        textureCoordLocation = GLES20.glGetAttribLocation(programId, "aTextureCoord");
        mvpMatrixLocation = GLES20.glGetUniformLocation(programId, "uMVPMatrix");
        stMatrixLocation = GLES20.glGetUniformLocation(programId, "uSTMatrix");
        ratioLocation = GLES20.glGetUniformLocation(programId, "uCRatio");
        samplerLocation = GLES20.glGetUniformLocation(programId, "sTexture");
        this.textureTarget = textureTarget;
    }
}
