/*
 * Custom view that draws a dark, shadowed circle with a white plus and can follow a list's scroll
 * direction. listenTo installs a scroll listener that compares the first visible item and its top
 * offset with the previous event. Scrolling toward later items calls hide(true); scrolling back
 * calls hide(false). hide animates translationY so the button slides down by its own height plus
 * its bottom margin, and the hidden flag skips repeated animations.
 */
package helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * A round "+" button. listenTo(list) slides it out of sight while the list scrolls down and back
 * in when it scrolls up; its visibility (e.g. GONE for users without rights) is left alone.
 */
public class FloatingActionButton extends View {
	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint plusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float dp;
	/**
	 * The last requested slide state, so only a change starts an animation.
	 */
	private boolean hidden;

	public FloatingActionButton(Context context) {
		this(context, null);
	}

	public FloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		dp = getResources().getDisplayMetrics().density;
		circlePaint.setColor(Color.parseColor("#3e3e3e"));
		circlePaint.setShadowLayer(3 * dp, 0, 1 * dp, 0x66000000);
		plusPaint.setColor(Color.WHITE);
		plusPaint.setStrokeWidth(2 * dp);
		// Software rendering so the shadow layer on circlePaint takes effect.
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		setClickable(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for 64dp each way; resolveSize respects exact or at-most limits from the parent.
		int size = (int) (64 * dp);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		// The 4dp inset leaves room for the shadow. For example, a 64dp view at density 2 is 128
		// px, so cx = 64 and radius = 64 - 8 = 56 px.
		float radius = Math.min(cx, cy) - 4 * dp;
		canvas.drawCircle(cx, cy, radius, circlePaint);
		// At a 56 px radius, each arm of the plus is 22.4 px.
		float arm = radius / 2.5f;
		canvas.drawLine(cx - arm, cy, cx + arm, cy, plusPaint);
		canvas.drawLine(cx, cy - arm, cx, cy + arm, plusPaint);
	}

	public void listenTo(AbsListView listView) {
		// Replaces any scroll listener the list already had.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int lastItem, lastTop;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The first child's top in px, which falls as content moves up; an empty list uses
				// 0.
				int top = view.getChildCount() > 0 ? view.getChildAt(0).getTop() : 0;
				// Example: same first item, with top going from -10 to -25, means the content
				// moved up, so the button hides.
				if (firstVisibleItem > lastItem || (firstVisibleItem == lastItem && top < lastTop)) {
					hide(true);
				} else if (firstVisibleItem < lastItem || top > lastTop) {
					hide(false);
				}
				// Stored after every event, so each comparison is with the one before.
				lastItem = firstVisibleItem;
				lastTop = top;
			}
		});
	}

	private void hide(boolean hide) {
		if (hidden == hide) {
			return;
		}
		hidden = hide;
		int margin = 0;
		// The bottom margin is added so the button slides fully past the edge it is spaced from.
		if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			margin = ((ViewGroup.MarginLayoutParams) getLayoutParams()).bottomMargin;
		}
		// Only the translation changes; visibility set elsewhere stays as it is.
		animate().translationY(hide ? getHeight() + margin : 0).setDuration(200);
	}
}
