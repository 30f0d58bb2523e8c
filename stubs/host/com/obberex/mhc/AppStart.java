// Stand-in for the Android device: starts the server stand-in at R.string.server_url, launches the
// app's start under Robolectric with the extras of a JSON file, and prints what the dialog shows.
// mvn test -Dtest=AppStart -Dextras=examples/upload.json
package com.obberex.mhc;

import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obberex.alightmobilehealth.R;
import com.obberex.server.ReceiptServer;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		ReceiptServer server = new ReceiptServer(URI.create(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort());
		JSONObject extras = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("extras")))));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
			String key = keys.next();
			if (key.equals("action")) {
				intent.putExtra(key, extras.getInt(key));
			} else {
				intent.putExtra(key, extras.get(key).toString());
			}
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		print(((DialogFragment) activity.getFragmentManager().findFragmentByTag("receipt")).getView());
		server.stop();
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getCount(); i++) {
				System.out.println((i == list.getSelectedItemPosition() ? "(*) " : "( ) ") + list.getItemAtPosition(i));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		} else if (view instanceof TextView) {
			TextView text = (TextView) view;
			if (text.getText().length() > 0 || text.getHint() != null) {
				System.out.println(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]");
			}
		}
	}
}
