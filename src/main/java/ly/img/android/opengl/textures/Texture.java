package ly.img.android.opengl.textures;

import android.opengl.GLES20;

/**
 * A GL texture of one target, for example GL_TEXTURE_2D or the GL_TEXTURE_EXTERNAL_OES texture a
 * camera SurfaceTexture streams into. Create and release it on the thread that owns the GL
 * context.
 */
public class Texture {

    private final int textureTarget;
    private int handle;

    /**
     * Generates the texture and sets linear filtering with edges clamped, which external
     * textures require.
     *
     * @param textureTarget the GL texture target
     */
    public Texture(int textureTarget) {
        this.textureTarget = textureTarget;

        int[] handles = new int[1];
        GLES20.glGenTextures(1, handles, 0);
        // Zero is never a generated texture name; release and getHandle use it to mean "no
        // texture".
        handle = handles[0];

        // Parameters apply to the bound texture, so it is bound for these calls and unbound after
        // them.
        GLES20.glBindTexture(textureTarget, handle);
        // The default minifying filter uses mipmaps. A texture without mipmaps would then be
        // incomplete and sample black.
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(textureTarget, 0);
    }

    public int getTextureTarget() {
        return textureTarget;
    }

    /**
     * @return the GL texture name, 0 after release
     */
    public int getHandle() {
        return handle;
    }

    /**
     * Deletes the texture. Later calls do nothing.
     */
    public void release() {
        if (handle != 0) {
            // Needs the GL context the texture was made in, current on this thread.
            GLES20.glDeleteTextures(1, new int[]{handle}, 0);
            handle = 0;
        }
    }
}
