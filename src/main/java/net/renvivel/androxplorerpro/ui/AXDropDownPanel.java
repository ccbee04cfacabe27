package net.renvivel.androxplorerpro.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

/**
 * A panel that drops down from the top bar. Its first child is the content; opening shows it,
 * closing hides it, optionally with a slide animation.
 */
public class AXDropDownPanel extends LinearLayout implements Animation.AnimationListener
{
	private PanelListener panelListener;
	private Interpolator interpolator;
	private View content;
	private boolean open = false;

	public AXDropDownPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		// The first child is the content. Without a child, setOpen does nothing.
		content = getChildAt(0);
		// The panel starts closed.
		if (content != null)
			content.setVisibility(GONE);
	}

	public void setOnPanelListener(PanelListener listener)
	{
		panelListener = listener;
	}

	public void setInterpolator(Interpolator interpolator)
	{
		this.interpolator = interpolator;
	}

	public View getContent()
	{
		return content;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open, boolean animate)
	{
		// A call that does not change the state does nothing, and no listener is told.
		if (this.open == open || content == null)
			return;
		this.open = open;
		// The content is made visible before opening so it can be drawn sliding in; hiding waits
		// for onAnimationEnd.
		if (open)
			content.setVisibility(VISIBLE);
		// A height of 0, as before the first layout, skips the animation.
		if (animate && content.getHeight() > 0) {
			// Slides the content down from above its top edge, or back up when closing.
			int height = content.getHeight();
			// With a height of 120, opening moves from y -120 to 0 and closing from 0 to -120.
			TranslateAnimation animation = open ? new TranslateAnimation(0, 0, -height, 0)
					: new TranslateAnimation(0, 0, 0, -height);
			animation.setDuration(300);
			if (interpolator != null)
				animation.setInterpolator(interpolator);
			animation.setAnimationListener(this);
			content.startAnimation(animation);
		} else {
			// Runs the end steps at once: hide on close, then notify the listener.
			onAnimationEnd(null);
		}
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		// Reads the current state, not the state when the animation started.
		if (!open)
			content.setVisibility(GONE);
		if (panelListener != null) {
			if (open)
				panelListener.onPanelOpened(this);
			else
				panelListener.onPanelClosed(this);
		}
	}
}
