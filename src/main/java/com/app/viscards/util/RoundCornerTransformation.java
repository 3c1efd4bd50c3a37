/*
 * A Picasso Transformation: it paints the source through a clamped BitmapShader into a transparent
 * ARGB_8888 bitmap of the same size, filling only a rounded rectangle inset by margin on every
 * side. For a 200x100 source with margin 10 and radius 12, the image shows from 10 to 190 across
 * and 10 to 90 down with 12 px corners, and the 10 px border stays transparent.
 */
package com.app.viscards.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Rounds the image's corners by radius, leaving margin transparent around it.
 */
public class RoundCornerTransformation implements Transformation {

	private int radius;
	private int margin;

	public RoundCornerTransformation(int radius, int margin) {
		this.radius = radius;
		this.margin = margin;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		new Canvas(output).drawRoundRect(new RectF(margin, margin, source.getWidth() - margin,
				source.getHeight() - margin), radius, radius, paint);
		// Picasso requires a transformation that returns a new bitmap to recycle the source; the
		// source can't be used after this.
		source.recycle();
		return output;
	}

	@Override
	public String key() {
		// Picasso uses the key for caching, so both values are in it, and instances with equal
		// radius and margin share cached results.
		return "rounded(radius=" + radius + ", margin=" + margin + ")";
	}
}
