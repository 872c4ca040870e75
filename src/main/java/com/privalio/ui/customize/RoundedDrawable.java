/*
 * Draws a bitmap clipped to a rounded rectangle or an oval, with an optional stroked border, by
 * filling the shape with a paint whose BitmapShader carries a matrix that places the bitmap inside
 * the bounds. When the bounds or the scale type change, the shader matrix and the image and border
 * rectangles are recomputed, so draw() only has to paint those rectangles. Static helpers turn any
 * Drawable into this type by drawing it into a bitmap, and they go into layer drawables one layer
 * at a time. Setters return the instance so that calls can be chained.
 */
package com.privalio.ui.customize;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView.ScaleType;

import io.bravitra.starfish.common.log.Logger;

public class RoundedDrawable extends Drawable {
	
	public static final String TAG = RoundedDrawable.class.getSimpleName();

	public static final int DEFAULT_BORDER_COLOR = Color.BLACK;
	
	/**
	 * Last bounds passed to onBoundsChange; most scale-type layouts start from this rectangle, and
	 * it stays empty until the framework assigns bounds.
	 */
	private final RectF bounds = new RectF();
	//绘制图像的区域
	private final RectF drawableRect = new RectF();
	//图像的区域
	private final RectF bitmapRect = new RectF();
	//绘制边框的区域
	private final RectF borderRect = new RectF();
	//图片缩放矩阵
	private final Matrix shaderMatrix = new Matrix();
	
	/**
	 * Fills the shape with the bitmap through the shader; the alpha, color filter, dither and
	 * filtering setters change this paint only, not the border paint.
	 */
	private final Paint bitmapPaint;
	//边框画笔
	private final Paint borderPaint;
	
	private final BitmapShader bitmapShader;
	
	/**
	 * Read once from the bitmap and reported as the intrinsic size.
	 */
	private final int bitmapWidth;
	private final int bitmapHeight;
	
	private float cornerRadius = 0.0f; // 圆角大小
	
	private boolean oval = false;
	
	private float borderWidth = 0.0f; //边框大小
	
	/**
	 * Border color for each drawable state; onStateChange copies the matching color into
	 * borderPaint.
	 */
	private ColorStateList borderColor = ColorStateList.valueOf(DEFAULT_BORDER_COLOR);
	
	private ScaleType scaleType = ScaleType.FIT_CENTER;
	
	/**
	 * Needs a non-null bitmap, since fromBitmap is the entry that accepts null; bitmapRect covers
	 * the whole bitmap and is the source rectangle for the matrix mappings.
	 */
	public RoundedDrawable(Bitmap bitmap) {
		bitmapWidth = bitmap.getWidth();
		bitmapHeight = bitmap.getHeight();
		
		//初始化要显示的图片
		bitmapRect.set(0, 0, bitmapWidth, bitmapHeight);
		
		// CLAMP repeats the edge pixels, so any part of the shape that lies outside the mapped
		// bitmap shows stretched edge colors instead of a tiled copy.
		bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		// Until updateShaderMatrix runs, the shader uses an identity local matrix.
		bitmapShader.setLocalMatrix(shaderMatrix);
		
		bitmapPaint = new Paint();
		bitmapPaint.setStyle(Paint.Style.FILL);
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setShader(bitmapShader);
		
		borderPaint = new Paint();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(borderColor.getColorForState(getState(), DEFAULT_BORDER_COLOR));
		borderPaint.setStrokeWidth(borderWidth);
	}
	
	public static RoundedDrawable fromBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			return new RoundedDrawable(bitmap);
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the input unchanged when it is null, already rounded, or cannot be turned into a
	 * bitmap; a LayerDrawable is changed in place, each layer replaced by its own converted form,
	 * and the same instance is returned.
	 */
	public static Drawable fromDrawable(Drawable drawable) {
		if (drawable != null && !(drawable instanceof RoundedDrawable)) {
			if (drawable instanceof LayerDrawable) {
				LayerDrawable ld = (LayerDrawable) drawable;
				
				int num = ld.getNumberOfLayers();
				
				for (int i = 0; i < num; i++) {
					Drawable d = ld.getDrawable(i);
					
					// The converted drawable is put back by layer id, so it lands on the layer
					// that getId(i) names.
					ld.setDrawableByLayerId(ld.getId(i), fromDrawable(d));
				}
				
				return ld;
			}

			Bitmap bm = drawableToBitmap(drawable);

			if (bm != null) {
				return new RoundedDrawable(bm);
			} else {
				Logger.w(TAG, "Failed to create bitmap from drawable!");
			}
		}
		
		return drawable;
	}
	
	/**
	 * A BitmapDrawable gives back the bitmap it holds; any other drawable is drawn into a new
	 * ARGB_8888 bitmap of its intrinsic size.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = null;
		
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			
			return bitmapDrawable.getBitmap();
		}
		
		// Drawables without an intrinsic size report -1, and createBitmap rejects sizes of zero or
		// less, so each side is clamped to at least 1 pixel; a plain color drawable therefore
		// becomes a 1x1 bitmap.
		int width = Math.max(drawable.getIntrinsicWidth(), 1);
		int height = Math.max(drawable.getIntrinsicHeight(), 1);
		
		// If creating or drawing throws, the exception is logged and null, or the bitmap as far as
		// it was drawn, is returned; fromDrawable treats null as failure.
		try {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			
			Canvas canvas = new Canvas(bitmap);
			// Setting the bounds here overwrites whatever bounds the source drawable had.
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		} catch (Exception e) {
			Logger.logException(e);
		}
		
		return bitmap;
	}

	@Override
	public boolean isStateful() {
		// The drawable reacts to state changes only when the border colors differ by state.
		return borderColor.isStateful();
	}

	/**
	 * Returns true only when the border color actually changes, which asks the framework to
	 * redraw; a state with no match falls back to 0, which is transparent, and not to black as in
	 * the constructor and setBorderColors.
	 */
	@Override
	protected boolean onStateChange(int[] state) {
		final int newColor = borderColor.getColorForState(state, 0);
		
		boolean result = false;
		
		if (borderPaint.getColor() != newColor) {
			borderPaint.setColor(newColor);
			
			result = true;
		} else {
			result = super.onStateChange(state);
		}

		return result;
	}

	/**
	 * Recomputes borderRect, drawableRect and the shader matrix from the bounds, the bitmap size,
	 * the border width and the scale type. Every branch insets the border rectangle by half the
	 * stroke width, so the stroke, which is centred on that rectangle, stays inside the image
	 * area.
	 */
	private void updateShaderMatrix() {
		float scale;
		float dx;
		float dy;
		
		switch (scaleType) {
		case CENTER:
			borderRect.set(bounds);
			borderRect.inset((borderWidth / 2.0f), (borderWidth / 2.0f));
			
			shaderMatrix.set(null);
			// No scaling: the bitmap is moved by half the free space, rounded to whole pixels;
			// with 200x100 bounds, no border and a 100x100 bitmap, the offset is (200-100)*0.5+0.5
			// = 50.5, which becomes 50 for x and 0 for y.
			shaderMatrix.setTranslate((int) ((borderRect.width() - bitmapWidth) * 0.5f + 0.5f),
									  (int) ((borderRect.height() - bitmapHeight) * 0.5f + 0.5f));
			
			break;

		case CENTER_CROP:
			borderRect.set(bounds);
			borderRect.inset((borderWidth / 2.0f), (borderWidth / 2.0f));
			
			shaderMatrix.set(null);
			
			dx = 0;
			dy = 0;
			
			// Compares aspect ratios by cross-multiplying. A relatively wider bitmap scales to the
			// height and is centred across, with a negative dx cropping the sides; otherwise it
			// scales to the width. For a 200x100 bitmap in a 100x100 rectangle, 200*100 > 100*100,
			// so scale is 1.0 and dx is -50.
			if (bitmapWidth * borderRect.height() > borderRect.width() * bitmapHeight) {
				scale = borderRect.height() / (float) bitmapHeight;
				dx = (borderRect.width() - bitmapWidth * scale) * 0.5f;
			} else {
				scale = borderRect.width() / (float) bitmapWidth;
				dy = (borderRect.height() - bitmapHeight * scale) * 0.5f;
			}
			
			shaderMatrix.setScale(scale, scale);
			// The half-border offset is added back because the scale and centring were worked out
			// from a rectangle whose origin was taken as zero.
			shaderMatrix.postTranslate((int) (dx + 0.5f) + borderWidth / 2.0f, (int) (dy + 0.5f) + borderWidth / 2.0f);
			
			break;
			
		case CENTER_INSIDE:
			shaderMatrix.set(null);
			
			// Bitmaps that already fit keep scale 1, and larger ones shrink by the smaller ratio;
			// a 400x200 bitmap in 200x200 bounds gets scale 0.5, dx 0 and dy (200-100)*0.5+0.5
			// truncated to 50.
			if (bitmapWidth <= bounds.width() && bitmapHeight <= bounds.height()) {
				scale = 1.0f;
			} else {
				scale = Math.min(bounds.width() / (float) bitmapWidth, bounds.height() / (float) bitmapHeight);
			}
			
			dx = (int) ((bounds.width() - bitmapWidth * scale) * 0.5f + 0.5f);
			dy = (int) ((bounds.height() - bitmapHeight * scale) * 0.5f + 0.5f);
			
			shaderMatrix.setScale(scale, scale);
			shaderMatrix.postTranslate(dx, dy);
			
			// The rectangle the placed bitmap covers becomes the border rectangle; after the
			// inset, the matrix is rebuilt so the whole bitmap fills that smaller rectangle.
			borderRect.set(bitmapRect);
			shaderMatrix.mapRect(borderRect);
			borderRect.inset((borderWidth / 2.0f), (borderWidth / 2.0f));
			
			shaderMatrix.setRectToRect(bitmapRect, borderRect, Matrix.ScaleToFit.FILL);
			
			break;

		case FIT_CENTER:
		default:
			borderRect.set(bitmapRect);
			// Uses the framework's CENTER fit to find where the bitmap lands in bounds, then
			// shrinks that area by half the border and remaps the bitmap into it with FILL. The
			// default label also catches types with no case of their own, such as MATRIX; FIT_END
			// and FIT_START differ only in alignment.
			shaderMatrix.setRectToRect(bitmapRect, bounds, Matrix.ScaleToFit.CENTER);
			shaderMatrix.mapRect(borderRect);
			borderRect.inset((borderWidth / 2.0f), (borderWidth / 2.0f));
			
			shaderMatrix.setRectToRect(bitmapRect, borderRect, Matrix.ScaleToFit.FILL);
			
			break;

		case FIT_END:
			borderRect.set(bitmapRect);
			shaderMatrix.setRectToRect(bitmapRect, bounds, Matrix.ScaleToFit.END);
			shaderMatrix.mapRect(borderRect);
			borderRect.inset((borderWidth / 2.0f), (borderWidth / 2.0f));
			
			shaderMatrix.setRectToRect(bitmapRect, borderRect, Matrix.ScaleToFit.FILL);
			
			break;

		case FIT_START:
			borderRect.set(bitmapRect);
			shaderMatrix.setRectToRect(bitmapRect, bounds, Matrix.ScaleToFit.START);
			shaderMatrix.mapRect(borderRect);
			borderRect.inset((borderWidth / 2.0f), (borderWidth / 2.0f));
			
			shaderMatrix.setRectToRect(bitmapRect, borderRect, Matrix.ScaleToFit.FILL);
			
			break;

		case FIT_XY:
			// Stretches the bitmap to the inset bounds without keeping its aspect ratio.
			borderRect.set(bounds);
			borderRect.inset((borderWidth / 2.0f), (borderWidth / 2.0f));
			
			shaderMatrix.set(null);
			shaderMatrix.setRectToRect(bitmapRect, borderRect, Matrix.ScaleToFit.FILL);
			
			break;
		}
		
		// The image uses the same rectangle the border is stroked on, so the inner half of the
		// stroke covers the image edge.
		drawableRect.set(borderRect);
		bitmapShader.setLocalMatrix(shaderMatrix);
	}
	
	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		
		this.bounds.set(bounds);
		
		updateShaderMatrix();
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (oval) {
			if (borderWidth > 0.0f) {
				canvas.drawOval(drawableRect, bitmapPaint);
				canvas.drawOval(borderRect, borderPaint);
			} else {
				canvas.drawOval(drawableRect, bitmapPaint);
			}
		} else {
			if (borderWidth > 0.0f) {
				// Negative corner radii are clamped to zero for the image but passed unchanged for
				// the border.
				canvas.drawRoundRect(drawableRect, Math.max(cornerRadius, 0.0f), Math.max(cornerRadius, 0.0f), bitmapPaint);
				canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint);
			} else {
				canvas.drawRoundRect(drawableRect, cornerRadius, cornerRadius, bitmapPaint);
			}
		}
	}

	@Override
	public int getOpacity() {
		// Reported as translucent because rounded corners and ovals leave pixels uncovered.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		bitmapPaint.setAlpha(alpha);
		
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		bitmapPaint.setColorFilter(colorFilter);
		
		invalidateSelf();
	}

	@Override
	public void setDither(boolean dither) {
		bitmapPaint.setDither(dither);
		
		invalidateSelf();
	}

	@Override
	public void setFilterBitmap(boolean filter) {
		bitmapPaint.setFilterBitmap(filter);
		
		invalidateSelf();
	}
	
	@Override
	public int getIntrinsicWidth() {
		return bitmapWidth;
	}
	
	@Override
	public int getIntrinsicHeight() {
		return bitmapHeight;
	}

	public float getCornerRadius() {
		return cornerRadius;
	}

	/**
	 * Takes effect at the next draw; no redraw is requested here.
	 */
	public RoundedDrawable setCornerRadius(float cornerRadius) {
		this.cornerRadius = cornerRadius;
		
		return this;
	}

	public float getBorderWidth() {
		return borderWidth;
	}

	/**
	 * Changes only the stroke width; the rectangles that depend on the border width are recomputed
	 * at the next bounds or scale-type change.
	 */
	public RoundedDrawable setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
		
		borderPaint.setStrokeWidth(this.borderWidth);
		
		return this;
	}

	public int getBorderColor() {
		return borderColor.getDefaultColor();
	}

	/**
	 * A single color becomes a list with no states, so isStateful then returns false.
	 */
	public RoundedDrawable setBorderColor(int borderColor) {
		return setBorderColors(ColorStateList.valueOf(borderColor));
	}

	public ColorStateList getBorderColors() {
		return borderColor;
	}

	public RoundedDrawable setBorderColors(ColorStateList colors) {
		// A null list becomes transparent (0), which makes the border invisible.
		this.borderColor = (colors == null ? ColorStateList.valueOf(0) : colors);
		
		borderPaint.setColor(borderColor.getColorForState(getState(), DEFAULT_BORDER_COLOR));
		
		return this;
	}

	public boolean isOval() {
		return oval;
	}

	public RoundedDrawable setOval(boolean oval) {
		this.oval = oval;
		
		return this;
	}

	public ScaleType getScaleType() {
		return scaleType;
	}

	public RoundedDrawable setScaleType(ScaleType scaleType) {
		// Null falls back to FIT_CENTER; the matrix is recomputed, from the current bounds, only
		// when the type actually changes.
		if (scaleType == null) {
			scaleType = ScaleType.FIT_CENTER;
		}
		
		if (this.scaleType != scaleType) {
			this.scaleType = scaleType;
			
			updateShaderMatrix();
		}
		
		return this;
	}
	
	/**
	 * Goes through drawableToBitmap, so as a side effect this drawable's bounds are reset to the
	 * bitmap size, which recomputes the matrix.
	 */
	public Bitmap toBitmap() {
		return drawableToBitmap(this);
	}
}
