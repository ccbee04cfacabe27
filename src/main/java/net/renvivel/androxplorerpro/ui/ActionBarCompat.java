package net.renvivel.androxplorerpro.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.renvivel.androxplorerpro.R;

/**
 * Builds the buttons of the compat action bars (the top and bottom bars drawn in the layout).
 */
public class ActionBarCompat
{
	/**
	 * Adds an icon button to the bar and returns it; the text is its content description. The
	 * separator flag: 1 puts a separator after the button, 0 puts one before it, -1 none.
	 */
	public static View addActionButton(int iconResId, int textResId, int separator,
			View.OnClickListener clickListener, View.OnLongClickListener longClickListener,
			Activity activity, ViewGroup bar)
	{
		// With 0, the separator goes in before the button.
		if (separator == 0)
			bar.addView(createSeparator(activity));

		// The style attribute gives the button the bar's item look.
		ImageButton button = new ImageButton(activity, null, R.attr.actionbarCompatItemStyle);
		// The width comes from the dimension resource; the height fills the bar.
		button.setLayoutParams(new LinearLayout.LayoutParams((int) activity.getResources()
				.getDimension(R.dimen.actionbar_compat_button_width), LinearLayout.LayoutParams.MATCH_PARENT));
		button.setImageResource(iconResId);
		button.setScaleType(ImageView.ScaleType.CENTER);
		button.setContentDescription(activity.getString(textResId));
		button.setOnClickListener(clickListener);
		// With no listener, the button keeps its default long-click behaviour.
		if (longClickListener != null)
			button.setOnLongClickListener(longClickListener);
		bar.addView(button);

		if (separator == 1)
			bar.addView(createSeparator(activity));
		return button;
	}

	private static View createSeparator(Activity activity)
	{
		View separator = new View(activity);
		// 1 pixel wide, full bar height.
		separator.setLayoutParams(new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT));
		separator.setBackgroundResource(R.drawable.actionbar_compat_separator);
		return separator;
	}

	/**
	 * Lays the bar's children out again after buttons were added or removed.
	 */
	public static void layoutGroup(Activity activity, ViewGroup group)
	{
		// requestLayout measures the children again; invalidate redraws them.
		group.requestLayout();
		group.invalidate();
	}
}
