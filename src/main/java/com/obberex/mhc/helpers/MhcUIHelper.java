package com.obberex.mhc.helpers;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obberex.alightmobilehealth.R;
import com.obberex.mhcsdk.MHCDialog;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

/**
 * The app's dialogs and popups, and navigation to its other pages.
 */
public class MhcUIHelper {

	private static final String TAG = "MhcUIHelper";

	/** Points that the server has not reported yet, kept from its last answer. */
	private static JSONObject unReportedPoints;

	public static void setUnReportedPoints(JSONObject points) {
		unReportedPoints = points;
	}

	public static void showMessageDialog(Activity activity, String title, String message) {
		final MHCDialog dialog = new MHCDialog(activity, MHCDialog.DialogType.INFO_MESSAGE);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setButtonLabel(activity.getString(android.R.string.ok));
		dialog.setListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/** A server error; with no message from the server, a plain one. */
	public static void showError(Activity activity, String errorCode, String errorMessage) {
		showMessageDialog(activity, errorCode, errorMessage.isEmpty() ? activity.getString(R.string.request_failed) : errorMessage);
	}

	public static void displayContextHelp(Activity activity, View rootView, View anchorView, String text) {
		TextView helpView = new TextView(activity);
		MhcThemeManager.makeBody(helpView);
		helpView.setPadding(16, 16, 16, 16);
		helpView.setText(text);
		newPopup(helpView).showAsDropDown(anchorView);
	}

	/** Fetches the stored receipt image off the UI thread and shows it in a popup. */
	public static void displayUploadedReceipt(final Activity activity, final View rootView, final String imageURL) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try (InputStream in = new URL(imageURL).openStream()) {
					final Bitmap image = BitmapFactory.decodeStream(in);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ImageView imageView = new ImageView(activity);
							imageView.setImageBitmap(image);
							newPopup(imageView).showAtLocation(rootView, Gravity.CENTER, 0, 0);
						}
					});
				} catch (Exception e) {
					Log.e(TAG, "Receipt image", e);
				}
			}
		}).start();
	}

	private static PopupWindow newPopup(View content) {
		PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		popup.setOutsideTouchable(true);
		return popup;
	}

	public static DatePickerDialog getHoloDatePicker(Activity activity, DatePickerDialog.OnDateSetListener listener, int year, int month, int day) {
		return new DatePickerDialog(activity, android.R.style.Theme_Holo_Light_Dialog, listener, year, month, day);
	}

	/**
	 * The app's other pages are not in this project: the link opens as a page under the server
	 * address, on phones and tablets alike.
	 */
	public static void navigateLink(Activity activity, String link, boolean isTablet, boolean fromDialog) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MhcUtils.getUrlForApi(link))));
	}

	public static boolean isTablet(Activity activity) {
		int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
