/*
 * Holds the state for 2D drawing with OpenGL ES 2.0 and turns it into GL calls. init builds one
 * ShaderProgram per combination of the texture and vertex-colour features and stores them in
 * programs. The flag setters swap the active program through updateProgram. resize sets a pixel
 * projection; clear starts a frame by clearing the buffers, reapplying the cull and depth modes
 * and resetting the model matrix, and translate and scale then edit that matrix. Each draw enables
 * the vertex attributes, uploads the uniforms through applyUniforms, issues the draw and undoes
 * its bindings; init must run before any feature change, because updateProgram throws while
 * programs is empty.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class GlRenderer2 {
	/**
	 * Builds the key used in programs; EnumSet compares by content, so a freshly built set finds
	 * the program that init stored for the same flags.
	 */
	public static Set featureSet(boolean useTexture, boolean useColor) {
		Set set = EnumSet.noneOf(ShaderFeature.class);
		if (useTexture) {
			set.add(GlRenderer2.ShaderFeature.TEXTURE);
		}
	
		if (useColor) {
			set.add(GlRenderer2.ShaderFeature.VERTEX_COLOR);
		}
	
		return set;
	}
	
	/**
	 * Sets a 3x3 matrix, stored as nine floats, to identity; any other length is rejected.
	 */
	public static void loadIdentity3(float[] m) {
		if (m.length != 9) {
			throw new IllegalArgumentException("Matrix must be 3x3 (length 9)");
		}	  
		Arrays.fill(m, 0.0f);
		m[0] = 1.0f; // m(0,0)
		m[4] = 1.0f; // m(1,1)
		m[8] = 1.0f; // m(2,2)
	}
	
	// 矩阵定义
	public final float[] modelMatrix = new float[16];
	public final float[] viewMatrix = new float[16];
	public final float[] projMatrix = new float[16];
	public final float[] mvpMatrix = new float[16];
	/**
	 * Scratch for view times model, so updateMvp allocates nothing per draw.
	 */
	private final float[] viewModelMatrix = new float[16];
	/**
	 * Column-major 3x3 matrix that scales and offsets texture coordinates into textureRect;
	 * rebuilt on each textured draw.
	 */
	public final float[] textureMatrix = new float[9];
	/**
	 * Normalised source region in 0..1 texture space; the default covers the whole texture.
	 */
	public final RectF textureRect = new RectF(0, 0, 1, 1);
	/**
	 * Maps feature sets to ShaderProgram; it is empty until init and after releasePrograms.
	 */
	public final Map programs = new HashMap();
	
	// 纹理和颜色变量
	public int clearColor = Color.BLACK;
	public int fillColor = Color.TRANSPARENT;
	public int tintColor = Color.WHITE;
	public boolean vertexColorEnabled = false;
	public boolean textureEnabled = false;
	public int textureId = 0;
	/**
	 * Null until resize runs.
	 */
	public PageSize size;
	/**
	 * Program chosen by updateProgram; draws are skipped while it is null.
	 */
	public ShaderProgram program;
	public CullMode cullMode;
	public DepthMode depthMode;
	
	public GlRenderer2() {
		this.cullMode = CullMode.NONE;
		this.depthMode = DepthMode.NONE;
		Matrix.setIdentityM(this.modelMatrix, 0);
		Matrix.setIdentityM(this.viewMatrix, 0);
		Matrix.setIdentityM(this.projMatrix, 0);
		Matrix.setIdentityM(this.mvpMatrix, 0);
		loadIdentity3(this.textureMatrix);
	}
	
	/**
	 * Recomputes the MVP from the current model, view and projection before uploading it, so
	 * matrix changes made since the last draw take effect. Colours are split from ARGB ints into
	 * 0..1 floats, e.g. a channel value of 255 becomes 1.0.
	 */
	public final void applyUniforms() {
		if (this.program == null) {
			return;
		}
		this.updateMvp();
		
		// 上传MVP矩阵
		GLES20.glUniformMatrix4fv(this.program.mvpMatrixLocation, 1, false, this.mvpMatrix, 0);
		
		// 上传颜色
		GLES20.glUniform4f(this.program.colorLocation, Color.red(this.fillColor) / 255.0F, Color.green(this.fillColor)
				/ 255.0F, Color.blue(this.fillColor) / 255.0F, Color.alpha(this.fillColor) / 255.0F);
		
		// 上传色调颜色
		GLES20.glUniform4f(this.program.tintColorLocation, Color.red(this.tintColor) / 255.0F, Color.green(this.tintColor)
				/ 255.0F, Color.blue(this.tintColor) / 255.0F, Color.alpha(this.tintColor) / 255.0F);
		if (this.textureEnabled && this.program.samplerLocation != -1) {
			float sx = this.textureRect.width();
			float sy = this.textureRect.height();
			float tx = this.textureRect.left;
			float ty = this.textureRect.top;
			loadIdentity3(this.textureMatrix);
			
			// 填充纹理矩阵
			this.textureMatrix[0] = sx;
			this.textureMatrix[4] = sy;
			this.textureMatrix[6] = tx;
			this.textureMatrix[7] = ty;
			GLES20.glUniformMatrix3fv(this.program.textureMatrixLocation, 1, false, this.textureMatrix, 0);
			// The texture is bound to unit 0, matching the sampler value 0 set below.
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
			GLES20.glUniform1i(this.program.samplerLocation, 0);
		}
	}
	
	public final void applyCullMode() {
		// Both culling modes drop back faces; CCW and CW only choose which winding counts as
		// front.
		switch(this.cullMode) {
		case CCW:
			GLES20.glEnable(GLES20.GL_CULL_FACE);
			GLES20.glCullFace(GLES20.GL_BACK);
			GLES20.glFrontFace(GLES20.GL_CCW);
			break;
		case CW:
			GLES20.glEnable(GLES20.GL_CULL_FACE);
			GLES20.glCullFace(GLES20.GL_BACK);
			GLES20.glFrontFace(GLES20.GL_CW);
			break;
		case NONE:
			GLES20.glDisable(GLES20.GL_CULL_FACE);
		}
	}
	
	public final void applyDepthMode() {
		switch(this.depthMode) {
		case NONE:
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			break;
		// Tests against stored depth without writing it; LEQUAL lets fragments at equal depth
		// pass.
		case TEST_ONLY:
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
			GLES20.glDepthMask(false);
			GLES20.glDepthFunc(GLES20.GL_LEQUAL);
			break;
		case TEST_AND_WRITE:
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
			GLES20.glDepthMask(true);
			GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		}
	}
	
	public void onInit() {
	}
	
	/**
	 * Only turns texturing off and restores the full texture region; vertex colour and the colour
	 * fields are untouched.
	 */
	public void reset() {
		if (this.textureEnabled) {
			this.textureEnabled = false;
			this.textureId = 0;
			this.textureRect.set(0.0f, 0.0f, 1.0f, 1.0f);
			this.updateProgram();
		}
	}
	
	/**
	 * Non-indexed draw: offset is the first vertex and count is the number of vertices.
	 */
	public void draw(PrimitiveMode mode, VertexBuffer vb, int offset, int count) {
		this.drawIndexed(mode, vb, null, offset, count);
	}
	
	public void drawIndexed(PrimitiveMode mode, VertexBuffer vb, IndexBuffer ib, int offset,
			int count) {
		if (this.program == null) {
			return;
		}
		// Attributes are enabled before the uniforms and draw call and disabled afterwards, so no
		// attribute array stays enabled between draws.
		vb.enableAttributes(this.program);
		if (ib != null) {
			ib.bind();
		}
		this.applyUniforms();
		if (ib != null) {
			// With an index buffer, count is the number of 16-bit indices and offset is a byte
			// offset into the bound buffer.
			GLES20.glDrawElements(mode.getGlMode(), count, GLES20.GL_UNSIGNED_SHORT, offset);
			ib.unbind();
		} else {
			GLES20.glDrawArrays(mode.getGlMode(), offset, count);
		}
		vb.disableAttributes(this.program);
		// Unbinds the texture that applyUniforms bound under the same condition.
		if (this.textureEnabled && this.program.samplerLocation != -1) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		}
	}
	
	public void onRelease() {
	}
	
	public PageSize getSize() {
		return this.size;
	}
	
	public boolean hasPrograms() {
		return !this.programs.isEmpty();
	}
	
	public void resetModelMatrix() {
		Matrix.setIdentityM(this.modelMatrix, 0);
	}
	
	/**
	 * Maps pixels to clip space with the origin at the top-left and y growing downward, because
	 * bottom is height and top is 0. Example: for 800x600, pixel (800, 600) lands at clip (1, -1).
	 * The view looks from z = 1 toward the origin with y up.
	 */
	public void resize(int width, int height) {
		this.size = new PageSize(width, height);
		GLES20.glViewport(0, 0, width, height);
		Matrix.orthoM(this.projMatrix, 0, 0.0f, width, height, 0.0f, -1.0f, 1.0f);
		Matrix.setLookAtM(this.viewMatrix, 0, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
	}
	
	public void init() {
		// Releases earlier programs first, so a second init replaces them instead of leaving them
		// unreleased.
		this.releasePrograms();
		boolean[] colorFlags = new boolean[] {false, true};
		boolean[] textureFlags = new boolean[] {false, true};
		
		int i;
		int j;
		boolean vertexColorEnabled;
		// Builds all four texture and vertex-colour combinations, so updateProgram finds a program
		// for any flag state.
		for (i = 0; i < textureFlags.length; ++i) {
			boolean textureEnabled = textureFlags[i];
			for (j = 0; j < colorFlags.length; ++j) {
				vertexColorEnabled = colorFlags[j];
				Set features = featureSet(textureEnabled, vertexColorEnabled);
				this.programs.put(features, new ShaderProgram(textureEnabled, vertexColorEnabled));
			}
		}
		
		this.updateProgram();
		// Standard alpha blending: result = src * srcAlpha + dst * (1 - srcAlpha).
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}
	
	public void clear() {
		GLES20.glClearColor(Color.red(this.clearColor) / 255.0F, Color.green(this.clearColor)
				/ 255.0F, Color.blue(this.clearColor) / 255.0F, Color.alpha(this.clearColor)
				/ 255.0F);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		this.applyCullMode();
		this.applyDepthMode();
		// The model matrix starts each frame as identity, so translate and scale calls do not pile
		// up across frames.
		this.resetModelMatrix();
	}
	
	public void releasePrograms() {
		Iterator iterator = this.programs.values().iterator();
		
		while (iterator.hasNext()) {
			ShaderProgram sp = (ShaderProgram) iterator.next();
			sp.release();
		}
		
		// Emptying the map makes hasPrograms false and makes updateProgram throw rather than
		// select a released program.
		this.programs.clear();
	}
	
	public void scale(float x, float y, float z) {
		// scaleM and translateM post-multiply the model matrix, so the transform applied last in
		// code acts first on vertices.
		Matrix.scaleM(this.modelMatrix, 0, x, y, z);
	}
	
	/**
	 * Throws IllegalStateException when no program matches, as before init; otherwise it makes the
	 * match current through use.
	 */
	public final void updateProgram() {
		Set features = featureSet(this.textureEnabled, this.vertexColorEnabled);
		this.program = (ShaderProgram) this.programs.get(features);
		if (this.program == null) {
			throw new IllegalStateException("Shader program for features " + features + " not found.");
		} else {
			this.program.use();
		}
	}
	
	public void setClearColor(int color) {
		this.clearColor = color;
	}
	
	public void setFillColor(int color) {
		this.fillColor = color;
	}
	
	public void setTintColor(int color) {
		this.tintColor = color;
	}
	
	public void setTextureId(int id) {
		this.textureId = id;
		// Texture id 0 disables texturing; the program is switched only when the enabled state
		// changes.
		boolean enable = id != 0;
		if (this.textureEnabled != enable) {
			this.textureEnabled = enable;
			this.updateProgram();
		}
	}
	
	/**
	 * Converts a pixel rectangle into normalised coordinates. Example: a 256x128 texture with
	 * source (64, 32, 192, 96) gives (0.25, 0.25, 0.75, 0.75). Empty or inverted rectangles and
	 * non-positive sizes are rejected.
	 */
	public void setTextureRegion(int texWidth, int texHeight, float srcX, float srcY, float srcRight, float srcBottom) {
		if (texWidth <= 0 || texHeight <= 0) {
			throw new IllegalArgumentException("Texture dimensions must be positive: width=" + texWidth + ", height=" + texHeight);
		}
		float srcWidth = srcRight - srcX;
		float srcHeight = srcBottom - srcY;
		if (srcWidth <= 0 || srcHeight <= 0) {
			throw new IllegalArgumentException("Source rect dimensions must be positive: width=" + srcWidth + ", height=" + srcHeight);
		}
		this.textureRect.set(srcX / texWidth, srcY / texHeight, srcRight / texWidth, srcBottom / texHeight);
	}
	
	public void setVertexColorEnabled(boolean enable) {
		if (this.vertexColorEnabled != enable) {
			this.vertexColorEnabled = enable;
			this.updateProgram();
		}
	}
	
	public void translate(float x, float y, float z) {
		Matrix.translateM(this.modelMatrix, 0, x, y, z);
	}
	
	public final void updateMvp() {
		// Order matters: mvp = projection * view * model, so vertices take the model transform
		// first.
		Matrix.multiplyMM(this.viewModelMatrix, 0, this.viewMatrix, 0, this.modelMatrix, 0);
		Matrix.multiplyMM(this.mvpMatrix, 0, this.projMatrix, 0, this.viewModelMatrix, 0);
	}
	
	public enum ShaderFeature {
		TEXTURE, VERTEX_COLOR;
		
		private ShaderFeature() {
		}
	}
}
