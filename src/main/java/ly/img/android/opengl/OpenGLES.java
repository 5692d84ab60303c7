package ly.img.android.opengl;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Helpers that build GLES 2 objects: shaders, programs and vertex buffers. Every call must run
 * on a thread with a current GL context.
 */
public class OpenGLES {

    private static OpenGLES instance;

    private OpenGLES() {
    }

    public static synchronized OpenGLES getInstance() {
        if (instance == null) {
            instance = new OpenGLES();
        }
        return instance;
    }

    /**
     * Compiles a shader.
     *
     * @param source GLSL source
     * @param type   GL_VERTEX_SHADER or GL_FRAGMENT_SHADER
     * @return the shader handle
     * @throws IllegalStateException with the compiler log if the source does not compile
     */
    public int loadShader(String source, int type) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);

        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetShaderInfoLog(shader);
            // The shader is deleted before throwing, so a failed compile leaves no shader behind.
            GLES20.glDeleteShader(shader);
            throw new IllegalStateException("Could not compile shader of type " + type + ": " + log + "\n" + source);
        }
        return shader;
    }

    /**
     * Links a program from two compiled shaders. The shaders stay owned by the caller.
     *
     * @return the program handle
     * @throws IllegalStateException with the linker log if the program does not link
     */
    public int createProgram(int vertexShader, int fragmentShader) {
        int program = GLES20.glCreateProgram();
        // The caller may delete the shaders after linking. GL frees an attached shader only once
        // the program is deleted as well.
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);

        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            // The program is deleted before throwing, so a failed link leaves no program behind.
            GLES20.glDeleteProgram(program);
            throw new IllegalStateException("Could not link program: " + log);
        }
        return program;
    }

    /**
     * Uploads the floats into a new static GL_ARRAY_BUFFER. The array buffer binding is reset to
     * 0 afterwards.
     *
     * @return the buffer handle
     */
    public int createVertexBuffer(float[] vertices) {
        // Direct and in native byte order, so GL reads the floats as the CPU wrote them. Example:
        // 9 floats give 36 bytes.
        FloatBuffer data = ByteBuffer.allocateDirect(vertices.length * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // put leaves the position at the end; resetting it makes the upload start at the first
        // float.
        data.put(vertices).position(0);

        int[] buffers = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.length * Float.BYTES, data, GLES20.GL_STATIC_DRAW);
        // Unbound so later array buffer calls cannot change this buffer by accident.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        return buffers[0];
    }
}
