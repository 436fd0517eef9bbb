/*
 * Draws a drawer icon that morphs from three horizontal bars into an arrow as progress goes from 0
 * to 1. setProgress clamps and stores the value and invalidates; draw centres the canvas, mirrors
 * it for RTL, rotates it by progress times 180 degrees, and draws each line with endpoints
 * interpolated by lerp. Subclasses supply only the layout direction.
 */
package adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The drawer icon: three bars at progress 0 that turn into a back arrow at progress 1. The arrow
 * points left, or right when isLayoutRtl() says so.
 */
public abstract class DrawerArrowDrawable extends Drawable {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Pixel lengths converted from dp once at construction: the 24dp square, bar length and
	 * spacing, and the arrow's shaft and head.
	 */
	private final float size, barLength, barGap, shaftLength, headLength;
	private float progress;

	public DrawerArrowDrawable(Context context) {
		float dp = context.getResources().getDisplayMetrics().density;
		size = 24 * dp;
		barLength = 18 * dp;
		barGap = 6 * dp;
		shaftLength = 16 * dp;
		headLength = 9 * dp;
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 * dp);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	public abstract boolean isLayoutRtl();

	public void setProgress(float progress) {
		// Clamps to the range 0 to 1, so 1.3 becomes 1 and -0.2 becomes 0; an unchanged value
		// skips the redraw.
		progress = Math.max(0f, Math.min(1f, progress));
		if (progress != this.progress) {
			this.progress = progress;
			invalidateSelf();
		}
	}

	/**
	 * Linear interpolation by the current progress: at 0.5, lerp(-9dp, -8dp) gives -8.5dp.
	 */
	private float lerp(float a, float b) {
		return a + (b - a) * progress;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		canvas.save();
		canvas.translate(b.exactCenterX(), b.exactCenterY());
		if (isLayoutRtl()) {
			canvas.scale(-1, 1);
		}
		// drawn as an arrow to the right, the half turn makes it point back (left)
		canvas.rotate(progress * 180);
		// Each head line sits at 45 degrees, so its horizontal and vertical extent are both
		// headLength times root 0.5, about 6.36dp for 9dp.
		float head = (float) (headLength * Math.sqrt(0.5));
		float half = barLength / 2, tip = shaftLength / 2;
		// The middle bar shrinks from the 18dp bar to the 16dp shaft, staying centred on the
		// origin.
		canvas.drawLine(lerp(-half, -tip), 0, lerp(half, tip), 0, paint);
		// side -1 is the top bar and +1 the bottom; each moves from a flat bar at y = ±6dp to a
		// head line running from (tip - head, ±head) to the tip at (tip, 0).
		for (int side = -1; side <= 1; side += 2) {
			canvas.drawLine(lerp(-half, tip - head), side * lerp(barGap, head),
					lerp(half, tip), side * lerp(barGap, 0), paint);
		}
		canvas.restore();
	}

	@Override
	public int getIntrinsicWidth() {
		return (int) size;
	}

	@Override
	public int getIntrinsicHeight() {
		return (int) size;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Translucent because the anti-aliased strokes leave the rest of the bounds transparent.
		return PixelFormat.TRANSLUCENT;
	}
}
