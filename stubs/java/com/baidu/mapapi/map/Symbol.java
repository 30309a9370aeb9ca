package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu Map SDK 2.x Symbol (not the real SDK): keeps the line or surface style
 * of a Graphic.
 */
public class Symbol {
	private Color mColor;
	private int mLineWidth;
	private int mStatus;
	private Stroke mStroke;

	/** A colour of this symbol, built as symbol.new Color(...). */
	public class Color {
		public int alpha;
		public int red;
		public int green;
		public int blue;

		public Color(int argb) {
			this((argb >>> 24) & 0xff, (argb >> 16) & 0xff, (argb >> 8) & 0xff, argb & 0xff);
		}

		public Color(int alpha, int red, int green, int blue) {
			this.alpha = alpha;
			this.red = red;
			this.green = green;
			this.blue = blue;
		}
	}

	/** An outline: width and colour. */
	public static class Stroke {
		public int strokeWidth;
		public Color color;

		public Stroke(int width, Color color) {
			this.strokeWidth = width;
			this.color = color;
		}
	}

	public void setLineSymbol(Color color, int lineWidth) {
		mColor = color;
		mLineWidth = lineWidth;
	}

	public void setSurface(Color color, int status, int lineWidth, Stroke stroke) {
		mColor = color;
		mStatus = status;
		mLineWidth = lineWidth;
		mStroke = stroke;
	}

	public Color getColor() {
		return mColor;
	}
}
