// Stand-in for the maker's SDK (com.obberex.mhcsdk), which no registry serves: a dialog with a
// title, a message and one button whose click calls the listener.
package com.obberex.mhcsdk;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MHCDialog extends Dialog {

	public enum DialogType { INFO_MESSAGE }

	private final TextView titleView, messageView;
	private final Button button;

	public MHCDialog(Activity activity, DialogType type) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(24, 24, 24, 24);
		titleView = new TextView(activity);
		titleView.setTextSize(20);
		messageView = new TextView(activity);
		button = new Button(activity);
		layout.addView(titleView);
		layout.addView(messageView);
		layout.addView(button);
		setContentView(layout);
	}

	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}

	public void setButtonLabel(String label) {
		button.setText(label);
	}

	public void setListener(View.OnClickListener listener) {
		button.setOnClickListener(listener);
	}
}
