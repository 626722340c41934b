package com.oblenex.sapper;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds one child that may be larger than itself in both directions and scrolls it both ways: by
 * a drag, by scrollTo (kept inside the child), and to the cell that takes the focus.
 */
public final class TwoDScrollView extends FrameLayout
{
	private final int touchSlop;
	private float lastX, lastY;
	private boolean dragging = false;

	public TwoDScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	// The child is measured without bounds, so it keeps its whole size.
	@Override
	protected final void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec)
	{
		LayoutParams lp = (LayoutParams)child.getLayoutParams();
		child.measure(childSpec(lp.width), childSpec(lp.height));
	}

	@Override
	protected final void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
		int parentHeightMeasureSpec, int heightUsed)
	{
		measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
	}

	private static int childSpec(int size)
	{
		return size >= 0 ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
			: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	}

	@Override
	public final void scrollTo(int x, int y)
	{
		if (getChildCount() == 0)
			return;
		View child = getChildAt(0);
		int maxX = Math.max(0, child.getWidth() - getWidth()),
			maxY = Math.max(0, child.getHeight() - getHeight());
		super.scrollTo(Math.max(0, Math.min(x, maxX)), Math.max(0, Math.min(y, maxY)));
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (!isEnabled())
			return false;
		switch (ev.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			lastY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// A move past the touch slop becomes a drag of the field, not a tap on a cell.
			if (Math.abs(ev.getX() - lastX) > touchSlop || Math.abs(ev.getY() - lastY) > touchSlop)
				dragging = true;
			break;
		default:
			dragging = false;
			break;
		}
		return dragging;
	}

	// A drag scrolls the field; the touch down was seen by onInterceptTouchEvent.
	@Override
	public final boolean onTouchEvent(MotionEvent ev)
	{
		if (!isEnabled())
			return false;
		if (ev.getAction() == MotionEvent.ACTION_MOVE)
		{
			scrollTo(getScrollX() + (int)(lastX - ev.getX()), getScrollY() + (int)(lastY - ev.getY()));
			lastX = ev.getX();
			lastY = ev.getY();
		}
		return true;
	}

	// A cell that takes the focus (blind players move through the field by focus) is scrolled into
	// view.
	@Override
	public final void requestChildFocus(View child, View focused)
	{
		super.requestChildFocus(child, focused);
		if (!isEnabled() || focused == null)
			return;
		Rect rect = new Rect();
		focused.getDrawingRect(rect);
		offsetDescendantRectToMyCoords(focused, rect);
		int x = getScrollX(), y = getScrollY();
		if (rect.left < x)
			x = rect.left;
		else if (rect.right > x + getWidth())
			x = rect.right - getWidth();
		if (rect.top < y)
			y = rect.top;
		else if (rect.bottom > y + getHeight())
			y = rect.bottom - getHeight();
		scrollTo(x, y);
	}
}
