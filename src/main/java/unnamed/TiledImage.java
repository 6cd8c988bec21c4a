/*
 * Wraps an Image decoded from stream bytes, optionally split into a grid of equal tiles. There are
 * three constructors: one for a whole image, one for an explicit tile size, and one for a single
 * row of a given number of columns. buildOffsets stores each tile's top-left corner in row-major
 * order. drawTile clips to one tile and shifts the image so only that tile shows. Decoding goes
 * through the shared GameUtils.readBuffer, which must be large enough for the whole encoded image.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledImage {

	public Image image;
	private boolean tiled;
	private int tileWidth;
	private int tileHeight;
	private short[] offsetX;
	private short[] offsetY;

	/**
	 * Example: a 64x32 image with 16x16 tiles gives 4 columns, 2 rows and 8 tiles, and tile 5
	 * starts at (16, 16). Partial tiles at the right or bottom edge are dropped.
	 */
	private void buildOffsets() {
		int width = image.getWidth() / tileWidth;
		int rows = image.getHeight() / tileHeight;
		this.offsetX = new short[width * rows];
		this.offsetY = new short[width * rows];
		int i = 0;
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < width; col++) {
				this.offsetX[i] = (short) (col * tileWidth);
				this.offsetY[i] = (short) (row * tileHeight);
				i++;
			}
		}
	}

	public TiledImage(DataInputStream stream, int n) {
		this.image = readImage(stream, n);
	}

	public TiledImage(DataInputStream stream, int n, int tileWidth, int tileHeight) {
		this.tiled = true;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.image = readImage(stream, n);
		buildOffsets();
	}

	/**
	 * Tiles span the full image height, so the image is one row of equal-width frames.
	 */
	public TiledImage(DataInputStream stream, int n, int columns) {
		this.tiled = true;
		this.image = readImage(stream, n);
		this.tileWidth = this.image.getWidth() / columns;
		this.tileHeight = this.image.getHeight();
		buildOffsets();
	}

	/**
	 * A positive n reads exactly n bytes; otherwise bytes are read until the stream ends or the
	 * buffer is full. Any read failure is rethrown as a RuntimeException.
	 */
	private static Image readImage(DataInputStream in, int n) {
		int off = 0;
		int len;
		try {
			if (n > 0) {
				len = n;
				in.readFully(GameUtils.readBuffer, 0, n);
			} else {
				// a single read may return less than the stream holds
				len = 0;
				while ((n = in.read(GameUtils.readBuffer, len, GameUtils.readBuffer.length - len)) > 0) {
					len += n;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("IO错误");
		}
		return Image.createImage(GameUtils.readBuffer, 0, len);
	}

	/**
	 * A tiled image reports one tile's size, not the size of the whole image.
	 */
	public final int getWidth() {
		if (this.tiled) {
			return this.tileWidth;
		}
		return this.image.getWidth();
	}

	public final int getHeight() {
		if (this.tiled) {
			return this.tileHeight;
		}
		return this.image.getHeight();
	}

	/**
	 * Widens the clip to the whole view for this draw and then restores the caller's clip.
	 */
	public final void draw(Graphics g, int x, int y) {
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.setClip(0, 0, Screen.viewWidth, Screen.viewHeight);
		g.drawImage(this.image, x, y, 0);
		g.setClip(cx, cy, cw, ch);
	}

	public final void drawTile(Graphics g, int i, int x, int y) {
		// An untiled image treats tile 0 as the whole image; an index past the last tile draws
		// nothing.
		if (i == 0 && this.offsetX == null) {
			draw(g, x, y);
			return;
		}
		if (i >= this.offsetX.length) {
			return;
		}
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.setClip(x, y, this.tileWidth, this.tileHeight);
		try {
			// Example: tile 5 at (16, 16) drawn at (100, 50) clips to a 16x16 area at (100, 50)
			// and places the image at (84, 34).
			g.drawImage(this.image, x - this.offsetX[i], y - this.offsetY[i], 0);
		} catch (Exception ignored) {
		}
		g.setClip(cx, cy, cw, ch);
	}
}
