/*
 * Builds one linked GLES 2.0 program from a vertex and a fragment source that share a define
 * prefix, so each mix of texture and vertex colour gets its own program. The constructor compiles,
 * attaches and links the shaders, then looks up each attribute and uniform location once. use
 * makes the program current before drawing, and release deletes it. All of these calls need a
 * current GL context.
 */
package unnamed;

import android.opengl.GLES20;

/**
 * The GLSL program GlRenderer2 draws with, built for its features: a texture (sampled through a
 * texture matrix, tinted) and per-vertex colour, multiplied by the fill colour otherwise.
 */
public class ShaderProgram {
    public int programId;
    public final int positionAttribute;
    public final int texCoordAttribute;
    public final int colorAttribute;
    public final int mvpMatrixLocation;
    public final int colorLocation;
    public final int tintColorLocation;
    public final int samplerLocation;
    public final int textureMatrixLocation;

    public ShaderProgram(boolean textureEnabled, boolean vertexColorEnabled) {
        // Both shaders get the same prefix, so their ifdef blocks agree on which varyings exist;
        // for example, texture only yields just the TEXTURE define.
        String defines = (textureEnabled ? "#define TEXTURE\n" : "") + (vertexColorEnabled ? "#define VERTEX_COLOR\n" : "");
        String vertex = defines
                + "uniform mat4 uMvp;\nattribute vec4 aPosition;\n"
                + "#ifdef TEXTURE\nuniform mat3 uTexMatrix;\nattribute vec2 aTexCoord;\nvarying vec2 vTexCoord;\n#endif\n"
                + "#ifdef VERTEX_COLOR\nattribute vec4 aColor;\nvarying vec4 vColor;\n#endif\n"
                + "void main() {\n  gl_Position = uMvp * aPosition;\n"
                + "#ifdef TEXTURE\n  vTexCoord = (uTexMatrix * vec3(aTexCoord, 1.0)).xy;\n#endif\n"
                + "#ifdef VERTEX_COLOR\n  vColor = aColor;\n#endif\n}\n";
        // The colour starts as uColor. TEXTURE replaces it with the sampled texel times uTint, and
        // VERTEX_COLOR then multiplies by vColor, so uColor shows only without a texture.
        String fragment = "precision mediump float;\n" + defines
                + "uniform vec4 uColor;\nuniform vec4 uTint;\n"
                + "#ifdef TEXTURE\nuniform sampler2D uSampler;\nvarying vec2 vTexCoord;\n#endif\n"
                + "#ifdef VERTEX_COLOR\nvarying vec4 vColor;\n#endif\n"
                + "void main() {\n  vec4 c = uColor;\n"
                + "#ifdef TEXTURE\n  c = texture2D(uSampler, vTexCoord) * uTint;\n#endif\n"
                + "#ifdef VERTEX_COLOR\n  c = c * vColor;\n#endif\n  gl_FragColor = c;\n}\n";
        programId = GLES20.glCreateProgram();
        int vertexShader = compile(GLES20.GL_VERTEX_SHADER, vertex);
        int fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, fragment);
        GLES20.glAttachShader(programId, vertexShader);
        GLES20.glAttachShader(programId, fragmentShader);
        GLES20.glLinkProgram(programId);
        // After linking, the delete calls only flag the shaders; GL frees them with the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        // Names compiled away by the chosen defines are inactive, so their lookups return -1; for
        // example, aTexCoord without TEXTURE.
        positionAttribute = GLES20.glGetAttribLocation(programId, "aPosition");
        texCoordAttribute = GLES20.glGetAttribLocation(programId, "aTexCoord");
        colorAttribute = GLES20.glGetAttribLocation(programId, "aColor");
        mvpMatrixLocation = GLES20.glGetUniformLocation(programId, "uMvp");
        colorLocation = GLES20.glGetUniformLocation(programId, "uColor");
        tintColorLocation = GLES20.glGetUniformLocation(programId, "uTint");
        samplerLocation = GLES20.glGetUniformLocation(programId, "uSampler");
        textureMatrixLocation = GLES20.glGetUniformLocation(programId, "uTexMatrix");
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public void use() {
        GLES20.glUseProgram(programId);
    }

    public void release() {
        // Zeroing the id makes a second release do nothing.
        if (programId != 0) {
            GLES20.glDeleteProgram(programId);
            programId = 0;
        }
    }
}
