/*
 * Builds and draws a page-curl mesh. The page's four corners are rotated so the curl vector lies
 * along x and cut into slabs at split positions. Each slab's vertices stay flat, wrap round a
 * cylinder of the given radius, or fold back flat at height 2r. startCurl clamps the touch point,
 * picks a radius and may redirect the vector before calling buildCurl, which writes pixel-space
 * vertices into vertexBuffer and feeds ShadowMesh. drawPages draws the back shadow, the first
 * stripCount vertices, the page edges, the rest of the vertices, then the front shadow. buildCurl,
 * reset and drawPages return early until initialize creates the buffers, and again after release.
 */
package jp.welvimex.android.mars.core;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import jp.welvimex.android.mars.core.ViewerScrollController.ReadDirection;
import unnamed.IndexBuffer2;
import unnamed.TraceLogger;
import unnamed.PrimitiveMode;
import unnamed.VertexBuffer2;
import unnamed.ReaderPosition;
import unnamed.Renderer;
import unnamed.EdgeRenderer;

public class PageCurl {
	public final EdgeRenderer edgeRenderer = new EdgeRenderer();

	/**
	 * Number of split lines used on the cylinder part; the constructor rejects values below 1.
	 */
	public final int maxSplits;
	/**
	 * Two vertices for each of the maxSplits+1 split lines plus the four corners: maxSplits 10
	 * gives 26.
	 */
	public final int maxVertices;
	/**
	 * Scratch list for one slab's vertices, cleared after each slab is emitted.
	 */
	public final List outputVertices;
	/**
	 * The four corners in curl space, kept in descending posX order, with ties broken by
	 * descending posY.
	 */
	public final List sortedVertices;
	public final List crossings;
	/**
	 * Holds x positions in curl space at which the page is cut, not angles.
	 */
	public final List splitAngles;
	public final ShadowMesh shadow;
	public int viewWidth;
	public int viewHeight;
	public final RectF bounds = new RectF();
	/**
	 * Order is left-top, left-bottom, right-top, right-bottom, which drawn as a triangle strip
	 * covers the page quad.
	 */
	public final CurlVertex[] corners = new CurlVertex[4];
	public Renderer renderer;
	public IndexBuffer2 vertexArray;
	public VertexBuffer2 vertexBuffer;
	/**
	 * Count of leading vertices drawn in the back pass of drawPages; the front pass starts two
	 * vertices earlier so the strips join.
	 */
	public int stripCount;
	/**
	 * Next write slot in vertexBuffer; after a build it equals the number of vertices written.
	 */
	public int vertexIndex;
	public int backStart = 0;
	public int frontStart = 0;
	public CurlAlignment alignment = CurlAlignment.CENTER;

	public PageCurl(int maxCurlSplits) {
		if (maxCurlSplits < 1) {
			throw new IllegalArgumentException("maxCurlSplits is " + maxCurlSplits);
		}
		maxSplits = maxCurlSplits;
		maxVertices = maxCurlSplits * 2 + 6;
		outputVertices = new ArrayList(7);
		sortedVertices = new ArrayList(4);
		crossings = new ArrayList(2);
		splitAngles = new ArrayList(maxCurlSplits + 2);
		for (int i = 0; i < corners.length; i++) {
			corners[i] = new CurlVertex();
		}
		shadow = new ShadowMesh(maxCurlSplits);
	}

	/**
	 * Uses the same depth mapping as drawVertex, so shadow vertices and page vertices share depth.
	 */
	public static float shadowAlpha(float posZ) {
		return clampedInverse(posZ);
	}

	/**
	 * Maps a vertex from aspect-normalized space to pixels: for 1080x1920, posX 0.5625 gives
	 * 540+0.5625*540*1920/1080 = 1080, the right edge, and posY 1 gives y 0.
	 */
	public final void drawVertex(CurlVertex in) {
		if (vertexBuffer == null) {
			throw new IllegalStateException();
		}

		double halfW = viewWidth / 2.0;
		double halfH = viewHeight / 2.0;
		float x = (float)(halfW + in.posX * halfW * viewHeight / viewWidth);
		float y = (float)(halfH - in.posY * halfH);
		float z = clampedInverse((float)in.posZ);
		float u = (float)(in.texX * viewWidth);
		float v = (float)(in.texY * viewHeight);

		vertexBuffer.seek(vertexIndex);
		vertexBuffer.putPosition(x, y, z);
		vertexBuffer.putTexCoord(u, v);
		vertexBuffer.putColor(in.toArgb());
		vertexIndex++;
	}

	/**
	 * posZ 0 maps to 1, 0.25 to 0.75, and anything at or above 1 to 0.
	 */
	public static float clampedInverse(float z) {
		return Math.max(1f - z, 0f);
	}

	/**
	 * Fills crossings with one interpolated vertex for each edge that the vertical line at x
	 * strictly crosses; edges touching x only at an endpoint add nothing.
	 */
	public final void findIntersections(int[][] edges, double x) {
		crossings.clear();
		for (int[] edge : edges) {
			CurlVertex p = (CurlVertex)sortedVertices.get(edge[0]);
			CurlVertex q = (CurlVertex)sortedVertices.get(edge[1]);
			// A one-sided test is enough: sortedVertices is in descending posX and each edge lists
			// the lower index first, so p is never left of q.
			if ((p.posX > x && q.posX < x)) {
				// Example: q.posX 0, p.posX 2 and x 0.5 give rateX 0.25, so each interpolated
				// field moves a quarter of the way from q toward p.
				double rateX = (x - q.posX) / (p.posX - q.posX);
				CurlVertex cr = new CurlVertex(q);
				cr.posX = x;
				cr.posY += (p.posY - q.posY) * rateX;
				cr.texX += (p.texX - q.texX) * rateX;
				cr.texY += (p.texY - q.texY) * rateX;
				cr.penumbraX += (p.penumbraX - q.penumbraX) * rateX;
				cr.penumbraY += (p.penumbraY - q.penumbraY) * rateX;
				crossings.add(cr);
			}
		}
	}

	/**
	 * Expects a nonzero vector; with both components zero the acos argument is NaN.
	 */
	public final void buildCurl(float centerX, float centerY,
			float vectorX, float vectorY, double radius) {
		if (vertexBuffer == null) {
			return;
		}

		shadow.clearVertices();

		// Vector (0,-1) gives PI/2, (0,1) gives -PI/2, and (-1,0) gives PI, which the next check
		// clamps to just under PI.
		double angle = Math.acos(vectorX / Math.hypot(vectorX, vectorY));
		if (vectorY > 0) {
			angle = -angle;
		}
		// Keep the angle away from 0 and PI
		if (Math.abs(angle) < 0.000001f) {
			angle = 0.000001f;
		}
		else if (Math.abs(angle) > 3.1415916535897956) {
			angle = 3.1415916535897956;
		}

		TraceLogger.logDebug("centerX=%f, centerY=%f, vectorX=%f, vectorY=%f, angle=%f, radius=%f",
				centerX, centerY, vectorX, vectorY, angle, radius);

		// Length of flat page that wraps halfway round a cylinder of this radius.
		final double splitLength = Math.PI * radius;

		// Reset index after each full update
		resetVertexIndex();

		sortedVertices.clear();
		// Insertion sort: each new corner goes before the first stored corner it beats in posX, or
		// in posY on a tie.
		for (int i = 0; i < 4; i++) {
			CurlVertex pt = new CurlVertex(corners[i]);
			pt.translate(-centerX, -centerY);
			pt.rotate(-angle);

			int j = 0;
			while (j < sortedVertices.size()) {
				CurlVertex ot = (CurlVertex)sortedVertices.get(j);
				if (pt.posX > ot.posX || (pt.posX == ot.posX
						&& pt.posY > ot.posY)) {
					break;
				}
				j++;
			}
			sortedVertices.add(j, pt);
		}

		int[][] edges = {{0,1}, {0,2}, {1,3}, {2,3}};
		CurlVertex vertex0 = (CurlVertex)sortedVertices.get(0);
		CurlVertex vertex2 = (CurlVertex)sortedVertices.get(2);
		CurlVertex vertex3 = (CurlVertex)sortedVertices.get(3);
		double distance1 = Math.hypot(vertex0.posX - vertex2.posX, vertex0.posY - vertex2.posY);
		double distance2 = Math.hypot(vertex0.posX - vertex3.posX, vertex0.posY - vertex3.posY);
		// When vertex 2 is farther from vertex 0 than vertex 3, vertex 2 is treated as the
		// diagonal, giving edges 0-1, 0-3, 1-2 and 2-3.
		if (distance1 > distance2) {
			edges[1][1] = 3;
			edges[2][1] = 2;
		}

		stripCount = 0;

		// Positions along the rotated x axis at which the page is split
		splitAngles.clear();
		if (maxSplits > 0)
			splitAngles.add(0.0);
		for (int i = 1; i < maxSplits; i++) {
			// With maxSplits 3 and radius 0.1, splitLength is about 0.314 and the splits are 0,
			// -0.157 and -0.314.
			splitAngles.add(-splitLength * i / (maxSplits - 1));
		}
		// Placed one unit left of the leftmost corner, so the last slab holds everything past the
		// cylinder.
		splitAngles.add(((CurlVertex)sortedVertices.get(3)).posX - 1);
		// Starts one unit right of the rightmost corner, so the first slab holds every corner at
		// or right of 0.
		double lastSplit = ((CurlVertex)sortedVertices.get(0)).posX + 1;
		for (int i = 0; i < splitAngles.size(); i++) {
			double split = (Double)splitAngles.get(i);
			for (CurlVertex pt : (List<CurlVertex>)sortedVertices) {
				// Only corners between this split and the previous one belong to the slab.
				if (pt.posX < split || pt.posX > lastSplit)
					continue;
				findIntersections(edges, pt.posX);
				// Emits the higher-posY vertex first, matching the order of the split crossings
				// below, so consecutive pairs zigzag into a triangle strip.
				if (crossings.size() == 1 && ((CurlVertex)crossings.get(0)).posY > pt.posY) {
					outputVertices.addAll(crossings);
					outputVertices.add(new CurlVertex(pt));
				}
				else if (crossings.size() <= 1) {
					outputVertices.add(new CurlVertex(pt));
					outputVertices.addAll(crossings);
				}
			}

			findIntersections(edges, split);
			if (crossings.size() == 2) {
				CurlVertex p = (CurlVertex)crossings.get(0);
				CurlVertex q = (CurlVertex)crossings.get(1);
				if (p.posY < q.posY) {
					outputVertices.add(q);
					outputVertices.add(p);
				}
				else {
					outputVertices.add(p);
					outputVertices.add(q);
				}
			}

			for (CurlVertex out : (List<CurlVertex>)outputVertices) {
				int prevStrips = stripCount;
				// The first slab stays flat; each of its vertices counts toward the back pass.
				if (i == 0) {
					stripCount++;
				}
				else if (i == splitAngles.size() - 1 || splitLength == 0) {
					// Folds the rest back over the cylinder: with splitLength 0.314, posX -0.5
					// becomes 0.186 at height 2r, and the penumbra is mirrored.
					out.posX = -(out.posX + splitLength);
					out.posZ = 2 * radius;
					out.penumbraX = -out.penumbraX;
				}
				else {
					// Maps x in [-splitLength, 0] to an angle in [-PI, 0]: posX -splitLength/2
					// gives rotX -PI/2, posX -r and posZ r.
					double rotX = Math.PI * out.posX / splitLength;
					out.posX = radius * Math.sin(rotX);
					out.posZ = radius - (radius * Math.cos(rotX));
					out.penumbraX *= Math.cos(rotX);
					// sin(rotX) lies in [-1, 0], so the factor runs from 0.1 at the deepest point
					// to 1 at the ends.
					out.colorFactor = 0.9 * (Math.sqrt(Math.sin(rotX) + 1)) + 0.1;
					// Only the lower half of the cylinder, where posZ is below the radius, joins
					// the back pass.
					stripCount += (out.posZ < radius ? 1 : 0);
				}

				// For LEFT and RIGHT alignment, vertices outside the back pass get a mirrored
				// texture x: 0 becomes 1 and 0.25 becomes 0.75.
				if (prevStrips == stripCount && alignment != CurlAlignment.CENTER) {
					out.texX = 1.0 - out.texX;
				}

				// Undoes the curl-space rotation and translation before mapping to pixels.
				out.rotate(angle);
				out.translate(centerX, centerY);
				drawVertex(out);

				shadow.addShadowVertex(out, vectorX, vectorY, radius);
			}
			outputVertices.clear();

			lastSplit = split;
		}

		// One upload after all vertices are written, since drawVertex only fills the client-side
		// buffer.
		vertexBuffer.upload();

		shadow.rebuild();
	}

	public void draw(ReaderPosition pages) {
		drawPages(pages, null);
	}

	public void drawPages(ReaderPosition pages, ReaderPosition nextPages) {
		if (renderer == null || vertexArray == null || vertexBuffer == null) {
			return;
		}

		vertexArray.bind();

		// Draw back shadow
		shadow.drawBack(renderer);

		vertexBuffer.bind();
		pages.reset();
		renderer.save();
		renderer.setCullMode(-1);
		renderer.setBlendMode(backStart);
		renderer.setEnabled(false);
		// Draw back textures
		renderer.drawImage(PrimitiveMode.TRIANGLE_STRIP, 0, stripCount);
		List<Rect> items = pages.getItems();
		for (Rect out : items) {
			if (alignment == CurlAlignment.LEFT || alignment == CurlAlignment.CENTER) {
				edgeRenderer.drawLeft(out, pages.getOffset(), pages.getSpan());
			}
			if (alignment == CurlAlignment.RIGHT || alignment == CurlAlignment.CENTER) {
				edgeRenderer.drawRight(out, pages.getOffset(), pages.getSpan());
			}
		}
		if (nextPages != null) {
			nextPages.reset();
		}

		// Draw front textures
		int offsetStrips = Math.max(0, stripCount - 2);
		int frontVertexCount = vertexIndex - offsetStrips;
		vertexBuffer.bind();
		renderer.save();
		renderer.setCullMode(-1);
		renderer.setBlendMode(frontStart);
		renderer.setEnabled(true);
		renderer.drawImage(PrimitiveMode.TRIANGLE_STRIP, offsetStrips, frontVertexCount);
		// Draw front shadow
		shadow.drawFront(renderer);
	}

	public CurlAlignment getAlignment() {
		return alignment;
	}

	public void initialize(Renderer renderer) {
		this.renderer = renderer;

		// Indices 0..capacity-1 map one to one, so draws walk the vertex buffer in order.
		vertexArray = this.renderer.createBuffer(maxVertices);
		for (int i = 0; i < vertexArray.capacity(); i++) {
			vertexArray.put(i, i);
		}
		vertexArray.upload();
		vertexBuffer = this.renderer.createTexture(maxVertices);

		edgeRenderer.initialize(renderer);

		shadow.createBuffers(renderer);

		// Writes the flat page so something valid is drawn before the first curl.
		reset();
	}

	public void release() {
		// Release buffers
		if (vertexBuffer != null) {
			vertexBuffer.destroy();
			vertexBuffer = null;
		}
		if (vertexArray != null) {
			vertexArray.destroy();
			vertexArray = null;
		}
		edgeRenderer.release();
		shadow.releaseBuffers();

		renderer = null;
	}

	public void resize(int width, int height) {
		viewWidth = width;
		viewHeight = height;
		edgeRenderer.resize(width, height);
		shadow.setSize(width, height);
		reset();
	}

	/**
	 * Writes the four corners as an uncurled quad.
	 */
	public void reset() {
		if (vertexBuffer == null) {
			return;
		}

		updateCorners();
		resetVertexIndex();
		for (CurlVertex corner : corners) {
			drawVertex(new CurlVertex(corner));
		}
		vertexBuffer.upload();
		// All four vertices belong to the back pass.
		stripCount = 4;

		shadow.resetCounts();
	}

	public final void resetVertexIndex() {
		vertexIndex = 0;
	}

	public void setFrontStart(int frontStart) {
		this.frontStart = frontStart;
	}

	public void setAlignment(CurlAlignment alignment) {
		this.alignment = alignment;
		reset();
	}

	/**
	 * Does nothing until resize has set a nonzero size; for 1080x1920 CENTER the page spans x
	 * -0.5625..0.5625 and y 1..-1.
	 */
	public final void updateCorners() {
		if (viewWidth == 0 || viewHeight == 0) {
			return;
		}

		float w = ((float)viewWidth / viewHeight);
		switch (alignment) {
		case LEFT:
			setPageBounds(-w, 1, 0, -1);
			setTexCoords(0, 0, 0.5, 1);
			break;
		case RIGHT:
			setPageBounds(0, 1, w, -1);
			setTexCoords(0.5, 0, 1, 1);
			break;
		default:
			setPageBounds(-w, 1, w, -1);
			setTexCoords(0, 0, 1, 1);
			break;
		}

		// Each corner's penumbra points diagonally outward from the page.
		corners[0].penumbraX = -1;
		corners[0].penumbraY = 1;
		corners[1].penumbraX = -1;
		corners[1].penumbraY = -1;
		corners[2].penumbraX = 1;
		corners[2].penumbraY = 1;
		corners[3].penumbraX = 1;
		corners[3].penumbraY = -1;
	}

	/**
	 * Top is 1 and bottom -1, so bounds.top is greater than bounds.bottom, the reverse of screen
	 * rectangles.
	 */
	public final void setPageBounds(double left, double top, double right, double bottom) {
		bounds.set((float)left, (float)top, (float)right, (float)bottom);
		corners[0].posX = left;
		corners[0].posY = top;
		corners[1].posX = left;
		corners[1].posY = bottom;
		corners[2].posX = right;
		corners[2].posY = top;
		corners[3].posX = right;
		corners[3].posY = bottom;
	}

	public final void setTexCoords(double left, double top, double right, double bottom) {
		corners[0].texX = left;
		corners[0].texY = top;
		corners[1].texX = left;
		corners[1].texY = bottom;
		corners[2].texX = right;
		corners[2].texY = top;
		corners[3].texX = right;
		corners[3].texY = bottom;
	}

	/**
	 * Scales touch input by the aspect ratio and clamps it to the page, then chooses a radius and
	 * direction before building the mesh.
	 */
	public void startCurl(ReadDirection direction, PointF cur, PointF org, double radius) {
		TraceLogger.logDebug("direction=%s, center=%s, vector=%s, maxRadius=%f", direction, cur, org, radius);

		float aspectRatio = (float)viewWidth / viewHeight;

		// Move to 1:1 aspect ratio to make some vectors easier
		float x = cur.x * aspectRatio;
		float y = cur.y;
		float vectorX = org.x * aspectRatio;
		float vectorY = org.y;
		// Clamping keeps the curl center on the page; the lower y limit stays just above the
		// bottom edge.
		if (x < bounds.left) {
			x = bounds.left;
		}
		else if (x > bounds.right) {
			x = bounds.right;
		}
		if (y > bounds.top) {
			y = bounds.top;
		}
		else if (y < bounds.bottom + 0.000001f) {
			y = bounds.bottom + 0.000001f;
		}

		// Fallback radius, used when a scaled radius for LEFT or RIGHT alignment would fall below
		// it.
		double curlRadius = 0.025f;
		if (direction == ReadDirection.RIGHT_TO_LEFT) {
			if (x < bounds.centerX()) {
				// Shrinks linearly toward the page edge: x at bounds.left gives 0, x at the center
				// gives the full radius.
				double scaled = (bounds.left - x) / (bounds.left - bounds.centerX()) * radius;
				if (alignment == CurlAlignment.CENTER || !(scaled < 0.025f)) {
					curlRadius = scaled;
				}
			}
			else {
				curlRadius = radius;
			}
			// Forces the vector to point left and never be exactly vertical.
			if (vectorX > -0.000001f) {
				vectorX = -0.000001f;
			}
			if (vectorY != 0) {
				// Where the curl line meets the page's left edge
				float edgeY = (x - bounds.left) * vectorX / vectorY + y;
				if (vectorY < 0 && edgeY < bounds.top) {
					// New vector is perpendicular to the segment from (x,y) to the top-left
					// corner; the bottom-left case below does the same with that corner.
					vectorX = y - bounds.top;
					vectorY = bounds.left - x;
				}
				else if (vectorY > 0 && edgeY > bounds.bottom) {
					vectorX = bounds.bottom - y;
					vectorY = x - bounds.left;
				}
			}
		}
		else { // LEFT_TO_RIGHT
			if (x > bounds.centerX()) {
				double scaled = (bounds.right - x) / (bounds.right - bounds.centerX()) * radius;
				if (alignment == CurlAlignment.CENTER || !(scaled < 0.025f)) {
					curlRadius = scaled;
				}
			}
			else {
				curlRadius = radius;
			}
			if (vectorX < 0.000001f) {
				vectorX = 0.000001f;
			}
			if (vectorY != 0) {
				// Where the curl line meets the page's right edge
				float edgeY = (x - bounds.right) * vectorX / vectorY + y;
				if (vectorY < 0 && edgeY < bounds.top) {
					// Same construction for the right edge: perpendicular to the segment from
					// (x,y) to the top-right or bottom-right corner.
					vectorY = x - bounds.right;
					vectorX = bounds.top - y;
				}
				else if (vectorY > 0 && edgeY > bounds.bottom) {
					vectorY = bounds.right - x;
					vectorX = y - bounds.bottom;
				}
			}
		}
		// A zero vector cannot define a curl direction, so the flat page is shown instead.
		if (Math.hypot(vectorX, vectorY) != 0) {
			buildCurl(x, y, vectorX, vectorY, curlRadius);
		}
		else {
			reset();
		}
	}

	/**
	 * Mutable vertex in the page's aspect-normalized space, with texture coordinates in 0..1 and a
	 * penumbra direction used by the shadow mesh.
	 */
	public static class CurlVertex {
		public double posX;
		public double posY;
		public double posZ;
		public double texX;
		public double texY;
		public double penumbraX;
		public double penumbraY;
		public int color = 0xFFFFFFFF;
		public double colorFactor = 1;

		public CurlVertex() {
		}

		public CurlVertex(CurlVertex pt) {
			copyFrom(pt);
		}

		/**
		 * Scales RGB and keeps alpha: white with colorFactor 0.1 gives red, green and blue of 25.
		 */
		public int toArgb() {
			return Color.argb(Color.alpha(color),
					(int)(Color.red(color) * colorFactor),
					(int)(Color.green(color) * colorFactor),
					(int)(Color.blue(color) * colorFactor));
		}

		/**
		 * rotate(a) and rotate(-a) undo each other; position and penumbra turn together, while
		 * posZ and texture coordinates are untouched.
		 */
		public void rotate(double angle) {
			double cos = Math.cos(angle);
			double sin = Math.sin(angle);
			double x1 = posX * cos + posY * sin;
			double y1 = posX * -sin + posY * cos;
			double x2 = penumbraX * cos + penumbraY * sin;
			double y2 = penumbraX * -sin + penumbraY * cos;

			posX = x1;
			posY = y1;
			penumbraX = x2;
			penumbraY = y2;
		}

		public void copyFrom(CurlVertex pt) {
			color = pt.color;
			colorFactor = pt.colorFactor;
			posX = pt.posX;
			posY = pt.posY;
			posZ = pt.posZ;
			texX = pt.texX;
			texY = pt.texY;
			penumbraX = pt.penumbraX;
			penumbraY = pt.penumbraY;
		}

		/**
		 * Moves position only; penumbra is a direction and stays as is.
		 */
		public void translate(double dx, double dy) {
			posX += dx;
			posY += dy;
		}

		@Override
		public String toString() {
			return "Vertex(color=" + color + ", colorFactor=" + colorFactor
					+ ", posX=" + posX + ", posY=" + posY + ", posZ=" + posZ
					+ ", texX=" + texX + ", texY=" + texY
					+ ", penumbraX=" + penumbraX + ", penumbraY=" + penumbraY
					+ ")";
		}
	}

	/**
	 * Two triangle-strip bands: one under the curl for vertices on the lower half of the cylinder,
	 * one over the front for vertices above the radius height.
	 */
	public static class ShadowMesh {
		public static final float[] SHADOW_COLOR_END = {0, 0, 0, 0.5f};
		public static final float[] SHADOW_COLOR_START = {0, 0, 0, 0};
		public final List frontVertices;
		public final List backVertices;
		public final int capacity;
		public final int[] colorBuffer;
		public VertexBuffer2 frontBuffer;
		public VertexBuffer2 backBuffer;
		public int width;
		public int height;
		public int frontCount;
		public int backCount;

		public ShadowMesh(int maxSplits) {
			// Each list entry becomes two buffer vertices, hence the extra factor of 2.
			capacity = (maxSplits + 2) * 2 * 2;
			frontVertices = new ArrayList((maxSplits + 2) * 2);
			backVertices = new ArrayList((maxSplits + 2) * 2);
			colorBuffer = new int[4];
		}

		/**
		 * Called for every emitted page vertex after it is back in screen space; flat vertices
		 * with posZ 0 add nothing.
		 */
		public void addShadowVertex(CurlVertex out, float vectorX, float vectorY, double radius) {
			if (out.posZ > 0 && out.posZ <= radius) {
				double length = Math.hypot(vectorX, vectorY);

				// Shadow under the back texture
				CurlVertex v = new CurlVertex();
				v.posX = out.posX;
				v.posY = out.posY;
				v.posZ = out.posZ;
				v.penumbraX = -vectorX * out.posZ / 2 / length;
				v.penumbraY = -vectorY * out.posZ / 2 / length;
				// posZ equal to the radius gives alpha (int)(0.5*255) = 127, darkest where the
				// curl is highest.
				v.color = packColor(out.posZ / radius);
				// Inserting at the middle turns pairs A,B then C,D then E into A,C,E,D,B, so the
				// strip runs out along one side and back along the other.
				int index = (backVertices.size() + 1) / 2;
				backVertices.add(index, v);
			}
			if (out.posZ > radius) {
				// Shadow over the front texture
				CurlVertex v = new CurlVertex();
				v.posX = out.posX;
				v.posY = out.posY;
				v.posZ = out.posZ;
				v.penumbraX = (out.posZ - radius) / 3 * out.penumbraX;
				v.penumbraY = (out.posZ - radius) / 3 * out.penumbraY;
				// posZ 2r gives ratio 0.5 and alpha (int)(0.25*255) = 63.
				v.color = packColor((out.posZ - radius) / radius / 2);
				int index = (frontVertices.size() + 1) / 2;
				frontVertices.add(index, v);
			}
		}

		public void clearVertices() {
			frontVertices.clear();
			backVertices.clear();
		}

		public void createBuffers(Renderer renderer) {
			frontBuffer = renderer.createTexture(capacity);
			backBuffer = renderer.createTexture(capacity);
		}

		public void drawBack(Renderer renderer) {
			if (backBuffer == null || backCount <= 0) {
				return;
			}

			backBuffer.bind();
			renderer.save();
			renderer.clear2();
			renderer.setCullMode(-1);
			renderer.setBlendMode(0);
			renderer.setEnabled(true);
			renderer.drawImage(PrimitiveMode.TRIANGLE_STRIP, 0, backCount);
		}

		public void drawFront(Renderer renderer) {
			if (frontBuffer == null || frontCount <= 0) {
				return;
			}

			frontBuffer.bind();
			renderer.save();
			renderer.clear2();
			renderer.setCullMode(-1);
			renderer.setBlendMode(0);
			renderer.setEnabled(true);
			renderer.drawImage(PrimitiveMode.TRIANGLE_STRIP, 0, frontCount);
		}

		/**
		 * Rewrites both buffers from the lists collected during the last buildCurl.
		 */
		public void rebuild() {
			if (frontBuffer == null || backBuffer == null) {
				return;
			}

			resetCounts();
			for (CurlVertex v : (List<CurlVertex>)frontVertices) {
				appendVertex(frontBuffer, v);
			}
			for (CurlVertex v : (List<CurlVertex>)backVertices) {
				appendVertex(backBuffer, v);
			}
			frontBuffer.upload();
			backBuffer.upload();
		}

		public void releaseBuffers() {
			if (frontBuffer != null) {
				frontBuffer.destroy();
				frontBuffer = null;
			}
			if (backBuffer != null) {
				backBuffer.destroy();
				backBuffer = null;
			}
		}

		public void resetCounts() {
			frontCount = 0;
			backCount = 0;
		}

		public void setSize(int width, int height) {
			this.width = width;
			this.height = height;
		}

		/**
		 * Writes two vertices per shadow point: the point itself in its color and, offset by the
		 * penumbra in pixels, a copy with color 0, so the band fades outward.
		 */
		public final void appendVertex(VertexBuffer2 buffer, CurlVertex v) {
			if (buffer != frontBuffer && buffer != backBuffer) {
				throw new IllegalArgumentException();
			}

			double halfW = width / 2.0;
			double halfH = height / 2.0;
			float x1 = (float)(halfW + v.posX * halfW * height / width);
			float y1 = (float)(halfH - v.posY * halfH);
			float z1 = shadowAlpha((float)v.posZ);
			float x2 = x1 + (float)(halfW * v.penumbraX * height / width);
			float y2 = y1 - (float)(halfH * v.penumbraY);

			int color = v.color;
			int index = buffer == frontBuffer ? frontCount : backCount;

			buffer.seek(index++);
			buffer.putPosition(x1, y1, z1);
			buffer.putColor(color);
			buffer.seek(index++);
			buffer.putPosition(x2, y2, z1);
			buffer.putColor(0);

			if (buffer == frontBuffer) {
				frontCount += 2;
			}
			else {
				backCount += 2;
			}
		}

		/**
		 * Linearly blends each RGBA channel from start to end by r, scales to 0..255, then packs
		 * into ARGB.
		 */
		public final int packColor(double r) {
			for (int i = 0; i < colorBuffer.length; i++) {
				colorBuffer[i] = (int)((SHADOW_COLOR_START[i] + ((SHADOW_COLOR_END[i] - SHADOW_COLOR_START[i]) * r)) * 255);
			}
			return Color.argb(colorBuffer[3], colorBuffer[0], colorBuffer[1], colorBuffer[2]);
		}
	}

	public enum CurlAlignment {
		LEFT, RIGHT, CENTER;

		/**
		 * Returns a new array on each call.
		 */
		public static CurlAlignment[] all() {
			return new CurlAlignment[]{LEFT, RIGHT, CENTER};
		}
	}
}
