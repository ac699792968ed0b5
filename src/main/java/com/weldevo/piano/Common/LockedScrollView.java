package com.weldevo.piano.Common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * The keyboard's scroll view. While scrolling is disabled a finger neither scrolls it nor is taken
 * by it, so touches go on to the activity; scrollBy from code still moves it.
 */
public class LockedScrollView extends HorizontalScrollView
{
	private boolean m_bScrollingEnabled = true;

	public LockedScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setScrollingEnabled(boolean enabled)
	{
		m_bScrollingEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		return m_bScrollingEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		return m_bScrollingEnabled && super.onTouchEvent(ev);
	}
}
