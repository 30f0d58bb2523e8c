package com.obberex.mhc;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.obberex.alightmobilehealth.R;
import com.obberex.mhc.helpers.MhcUtils;

/**
 * The app's start: shows the receipt dialog with the intent's extras as its arguments ("action"
 * as an int, the rest as JSON text).
 */
public class MainActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MhcUtils.setServerUrl(getString(R.string.server_url));

		Bundle extras = getIntent().getExtras();
		ReimbursementsUploadReceipt receiptDialog = new ReimbursementsUploadReceipt();
		receiptDialog.setArguments(extras != null ? extras : new Bundle());
		receiptDialog.setFragmentActivity(this);
		receiptDialog.show(getFragmentManager(), "receipt");
	}
}
