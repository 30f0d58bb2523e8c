package com.obberex.mhc;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.alightmobilehealth.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the earlier receipts of the "periods" argument that have an image. The picked one's file
 * name and id go back to the target fragment as "selectedFilename" and "selectedReceiptID".
 */
public class ReimbursementsReuseReceipt extends DialogFragment {

	FragmentActivity fragmentActivity;

	public void setFragmentActivity(FragmentActivity fa) {
		fragmentActivity = fa;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		getDialog().setTitle(R.string.reuse_image);

		final List<JSONObject> receipts = new ArrayList<>();
		List<String> fileNames = new ArrayList<>();
		try {
			JSONArray periods = new JSONArray(getArguments().getString("periods"));
			for (int i = 0; i < periods.length(); i++) {
				JSONArray periodReceipts = periods.getJSONObject(i).getJSONArray("receipts");
				for (int j = 0; j < periodReceipts.length(); j++) {
					JSONObject receipt = periodReceipts.getJSONObject(j);
					if (!receipt.optString("fileName").isEmpty()) {
						receipts.add(receipt);
						fileNames.add(receipt.getString("fileName"));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ListView listView = new ListView(fragmentActivity);
		listView.setAdapter(new ArrayAdapter<>(fragmentActivity, android.R.layout.simple_list_item_1, fileNames));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject receipt = receipts.get(position);
				Intent data = new Intent().putExtra("selectedFilename", receipt.optString("fileName"))
						.putExtra("selectedReceiptID", receipt.optString("id"));
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
				dismiss();
			}
		});
		return listView;
	}
}
