package com.obberex.mhc.helpers;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.obberex.mhcsdk.widgets.Icon;

/**
 * The app's look: text size, weight and colour, and block backgrounds.
 */
public class MhcThemeManager {

	private static final int TEXT_COLOR = Color.rgb(33, 33, 33);
	private static final int LINK_COLOR = Color.rgb(21, 101, 192);
	private static final int SECTION_COLOR = Color.rgb(238, 238, 238);

	private static void styleText(TextView view, float size, int style, int color) {
		view.setTextSize(size);
		view.setTypeface(Typeface.DEFAULT, style);
		view.setTextColor(color);
	}

	public static void styleDialogTitleBar(View titleBar, String title) {
		TextView titleView = (TextView) titleBar;
		styleText(titleView, 20, Typeface.BOLD, Color.WHITE);
		titleView.setBackgroundColor(LINK_COLOR);
		titleView.setText(title);
	}

	public static void styleDialog(Dialog dialog, String title) {
		dialog.setTitle(title);
	}

	public static void setIcon(Icon icon, String iconText) {
		if (icon != null) {
			styleText(icon, 18, Typeface.BOLD, LINK_COLOR);
			icon.setText(iconText);
		}
	}

	public static void styleListBlock(View view) {
		view.setBackgroundColor(Color.WHITE);
	}

	public static void makeSectionBlock(View view) {
		view.setBackgroundColor(SECTION_COLOR);
	}

	public static void styleSpinner(View view) {
		view.setBackgroundColor(SECTION_COLOR);
	}

	public static void makeBody(TextView view) {
		styleText(view, 16, Typeface.NORMAL, TEXT_COLOR);
	}

	public static void makeBodyBold(TextView view) {
		styleText(view, 16, Typeface.BOLD, TEXT_COLOR);
	}

	public static void makeHeading2(TextView view) {
		styleText(view, 18, Typeface.BOLD, TEXT_COLOR);
	}

	public static void styleField(TextView view) {
		makeBody(view);
	}

	/** A font size of 0 keeps the body size. */
	public static void styleField(TextView view, int fontSize) {
		styleText(view, fontSize > 0 ? fontSize : 16, Typeface.NORMAL, TEXT_COLOR);
	}

	public static void styleSpinnerSelectedItem(TextView view) {
		makeBodyBold(view);
	}

	public static void makeLink(TextView view) {
		styleText(view, 16, Typeface.BOLD, LINK_COLOR);
		view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	}
}
