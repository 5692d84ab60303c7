/*
 * Holds a filter's vertex and fragment shader source and, on demand, compiles them into a GL
 * program that draws a texture onto a full-screen quad. draw() is the entry point. It rebuilds the
 * program whenever the incoming texture's target differs from the one last built for. It then
 * binds the quad buffer, feeds attribute and uniform locations looked up through a per-program
 * cache, and draws a four-vertex triangle strip. createProgram, destroyProgram, draw and reset are
 * synchronized on the instance and share the GL ids, the initialized flag and the location cache.
 * The shader sources also travel through Parcel after the superclass fields, while the bitmap path
 * returns its input unchanged.
 */
package ly.img.android.sdk.filter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Parcel;
import android.view.View;

import java.util.HashMap;

import ly.img.android.PESDK;
import ly.img.android.R;
import ly.img.android.opengl.OpenGLES;
import ly.img.android.opengl.textures.Texture;
import ly.img.android.sdk.models.config.AbstractConfig;
import ly.img.android.sdk.models.config.interfaces.ImageFilterInterface;
import ly.img.android.sdk.models.state.EditorLoadSettings;
import ly.img.android.sdk.utils.BitmapFactoryUtils;
import ly.img.android.ui.adapter.DataSourceListAdapter;
import ly.img.android.ui.viewholder.ImageFilterViewHolder;

/**
 * Base class for the basic filter
 */
public abstract class ImageFilter extends AbstractConfig implements ImageFilterInterface {
    /**
     * Interleaved quad where each vertex is five floats (x, y, z, then u, v), giving the 20-byte
     * stride used in draw(). The order top-left, top-right, bottom-left, bottom-right suits
     * GL_TRIANGLE_STRIP, so four vertices cover all of clip space with texture coordinates 0..1.
     */
    private static final float[] quadVertices = new float[]{
        -1.0f, 1.0f, 0.0f, 0.0f, 1.0f,
        1.0f, 1.0f, 0.0f, 1.0f, 1.0f,
        -1.0f, -1.0f, 0.0f, 0.0f, 0.0f,
        1.0f, -1.0f, 0.0f, 1.0f, 0.0f,
    };
    private final OpenGLES openGL = OpenGLES.getInstance();
    private final String fragmentShaderSource;
    private final String vertexShaderSource;
    /**
     * -1 means no program has been built; it never equals a real texture target, so the first
     * draw() always triggers createProgram.
     */
    private int textureTarget = -1;
    /**
     * GL object names for the current program, its shaders and the quad buffer; destroyProgram
     * resets them to 0.
     */
    private int programId;
    private int vertexShaderId;
    private int fragmentShaderId;
    private int vertexBufferId;
    /**
     * True between createProgram and destroyProgram; guards against deleting the GL objects twice.
     */
    private boolean initialized = false;

    /**
     * Cache of the attribute and uniform locations in the GL Program.
     */
    private final HashMap<String, Integer> locationCache = new HashMap<>();

    public ImageFilter(int name, int iconId) {
        // Default shaders: the vertex stage scales x by uCRatio before the MVP transform and maps
        // texture coordinates through uSTMatrix, and the fragment stage samples the texture. The
        // #*SAMPLER_TYPE*# placeholder is replaced when the program is built.
        this(name, iconId,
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
                "}\n",
            "precision mediump float;\n" +
                "varying mediump vec2 vTextureCoord;\n" +
                "uniform mediump #*SAMPLER_TYPE*# sTexture;\n" +
                "void main() {\n" +
                "gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                "}\n");
    }

    public ImageFilter(int name, int iconId, String vertexShaderSource, String fragmentShaderSource) {
        super(name, iconId);
        this.vertexShaderSource = vertexShaderSource;
        this.fragmentShaderSource = fragmentShaderSource;
    }

    /**
     * For GL_TEXTURE_EXTERNAL_OES the placeholder becomes samplerExternalOES, and the extension
     * directive is prepended unless the source already contains it. Any other target gets
     * sampler2D; for example, the default source with GL_TEXTURE_2D yields "uniform mediump
     * sampler2D sTexture;".
     */
    protected static String prepareFragmentSource(String rawFragmentShaderSource, int textureTarget) {
        String fragmentShaderSource;
        switch (textureTarget) {
            case GLES11Ext.GL_TEXTURE_EXTERNAL_OES:
                fragmentShaderSource = (rawFragmentShaderSource.contains("#extension GL_OES_EGL_image_external : require") ?
                    "" : "#extension GL_OES_EGL_image_external : require\n"
                ) + rawFragmentShaderSource.replace("#*SAMPLER_TYPE*#", "samplerExternalOES");
                break;
            default:
                fragmentShaderSource = rawFragmentShaderSource.replace("#*SAMPLER_TYPE*#", "sampler2D");
        }
        return fragmentShaderSource;
    }

    /**
     * Reads the two shader strings in the same order writeToParcel writes them, after the
     * superclass's fields.
     */
    protected ImageFilter(Parcel in) {
        super(in);
        vertexShaderSource = in.readString();
        fragmentShaderSource = in.readString();
    }

    /**
     * Results are cached by name, so repeated draws skip the GL query. Cached values belong to the
     * current programId only, which is why destroyProgram clears the cache.
     */
    protected final int findLocation(String locationName) {
        Integer locationInt = locationCache.get(locationName);
        if (locationInt != null) {
            return locationInt;
        }
        int location = GLES20.glGetAttribLocation(programId, locationName);
        // -1 means the name is not an active attribute, so it is tried as a uniform; if both
        // lookups fail, an IllegalStateException is thrown.
        if (location == -1) {
            location = GLES20.glGetUniformLocation(programId, locationName);
        }
        if (location == -1) {
            throw new IllegalStateException("Could not get attrib or uniform location for " + locationName);
        }
        locationCache.put(locationName, location);
        return location;
    }

    /**
     * Render the filter on the bitmap. The base filter returns the bitmap unchanged.
     *
     * @param bitmap         source image
     * @param imgIntensity   filter intensity
     * @param highResolution whether the image is rendered in high resolution
     * @return rendered image
     */
    @Override
    public Bitmap renderBitmap(Bitmap bitmap, float imgIntensity, boolean highResolution) {
        return bitmap;
    }

    /**
     * Render the filter on the bitmap with full intensity.
     *
     * @param bitmap         source image
     * @param highResolution whether the image is rendered in high resolution
     * @return rendered image
     */
    public Bitmap renderBitmapDefault(Bitmap bitmap, boolean highResolution) {
        return renderBitmap(bitmap, 1.00f, highResolution);
    }

    @Override
    public DataSourceListAdapter.DataSourceViewHolder<BindData> createViewHolder(View itemView, boolean inList) {
        return new ImageFilterViewHolder(itemView);
    }

    /**
     * Records the target first so draw() stops asking for a rebuild. Any existing program is torn
     * down so its GL objects are not leaked. Both shaders are then compiled, with the sampler type
     * chosen for this target, linked, and the quad is uploaded. GLES20 calls need a current GL
     * context on the calling thread.
     */
    protected synchronized void createProgram(int textureTarget) {
        this.textureTarget = textureTarget;
        if (initialized) {
            destroyProgram();
        }

        String fragmentShaderSource = prepareFragmentSource(this.fragmentShaderSource, textureTarget);

        vertexShaderId = openGL.loadShader(vertexShaderSource, GLES20.GL_VERTEX_SHADER);
        fragmentShaderId = openGL.loadShader(fragmentShaderSource, GLES20.GL_FRAGMENT_SHADER);
        programId = openGL.createProgram(vertexShaderId, fragmentShaderId);

        vertexBufferId = openGL.createVertexBuffer(quadVertices);
        initialized = true;
    }

    @Override
    public synchronized void draw(Texture texture, float[] mvpMatrix, float[] stMatrix, float ratio) {
        // A texture with a different target needs a different sampler type in the fragment shader,
        // so the program is rebuilt; on the first call textureTarget is -1 and this always fires.
        if (textureTarget != texture.getTextureTarget()) {
            createProgram(texture.getTextureTarget());
        }
        // Draw texture
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);

        GLES20.glEnableVertexAttribArray(findLocation("aPosition"));
        // Position: three floats at byte offset 0 of each 20-byte vertex.
        GLES20.glVertexAttribPointer(findLocation("aPosition"), 3, GLES20.GL_FLOAT, false, 5 * Float.BYTES, 0);

        GLES20.glEnableVertexAttribArray(findLocation("aTextureCoord"));
        // Texture coordinate: two floats starting after the three position floats, at byte offset
        // 12.
        GLES20.glVertexAttribPointer(findLocation("aTextureCoord"), 2, GLES20.GL_FLOAT, false, 5 * Float.BYTES, 3 * Float.BYTES);

        // Texture unit 0 matches the value given to the sTexture sampler below.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(texture.getTextureTarget(), texture.getHandle());
        // The program must be in use before the glUniform calls, since they apply to the current
        // program.
        useProgram();

        GLES20.glUniformMatrix4fv(findLocation("uMVPMatrix"), 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(findLocation("uSTMatrix"), 1, false, stMatrix, 0);
        GLES20.glUniform1f(findLocation("uCRatio"), ratio);
        GLES20.glUniform1i(findLocation("sTexture"), 0);
        // Subclasses can set extra uniforms here, while their program is in use and before the
        // draw call.
        onBeforeDraw();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // The attribute arrays are switched off again after the draw.
        GLES20.glDisableVertexAttribArray(findLocation("aPosition"));
        GLES20.glDisableVertexAttribArray(findLocation("aTextureCoord"));
    }

    @Override
    public boolean canRender() {
        return true;
    }

    @Override
    public Bitmap getPreviewImage(int maxSize) {
        // Uses the preview bitmap from the load settings when one is set, otherwise decodes the
        // bundled sample photo.
        Resources resources = PESDK.getAppResource();
        Bitmap preview = EditorLoadSettings.getPreviewBitmap();
        if (preview == null) {
            preview = BitmapFactoryUtils.decodeResource(resources, R.drawable.imgly_filter_preview_photo);
        }

        return preview;
    }

    /**
     * Does nothing unless a program exists. Otherwise it deletes the program, both shaders and the
     * vertex buffer and zeroes their ids. Clearing the location cache is needed because its
     * entries refer to the deleted program.
     */
    protected synchronized void destroyProgram() {
        if (!initialized) {
            return;
        }

        GLES20.glDeleteProgram(programId);
        programId = 0;

        GLES20.glDeleteShader(vertexShaderId);
        vertexShaderId = 0;

        GLES20.glDeleteShader(fragmentShaderId);
        fragmentShaderId = 0;

        {
            int[] buffers = new int[1];
            buffers[0] = vertexBufferId;
            GLES20.glDeleteBuffers(buffers.length, buffers, 0);
            vertexBufferId = 0;
            locationCache.clear();
        }

        initialized = false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Empty by default; called from draw() with this filter's program in use.
     */
    protected void onBeforeDraw() {

    }

    @Override
    public synchronized void reset() {
        if (initialized) {
            textureTarget = -1;
            destroyProgram();
        }
    }

    protected final void useProgram() {
        GLES20.glUseProgram(programId);
    }

    @Override
    public boolean hasIntensity() {
        // Intensity support is signalled by implementing the FilterConfigIntensity marker
        // interface.
        return this instanceof FilterConfigIntensity;
    }

    @Override
    public int getLayoutId() {
        return R.layout.imgly_list_item_filter;
    }

    @Override
    public boolean isAdjustable() {
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(vertexShaderSource);
        dest.writeString(fragmentShaderSource);
    }

    public interface FilterConfigIntensity {

    }
}
