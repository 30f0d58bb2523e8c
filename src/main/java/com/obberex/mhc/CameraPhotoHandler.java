package com.obberex.mhc;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Has the camera app take a receipt photo into a file that this handler names. On success the
 * file's full path goes back to the target fragment as "selectedFilename" with the target's
 * request code; either way the handler closes.
 */
public class CameraPhotoHandler extends DialogFragment {

	private static final int TAKE_PHOTO = 1;

	private File photoFile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setShowsDialog(false);
		File dir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		photoFile = new File(dir, "receipt_" + System.currentTimeMillis() + ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".files", photoFile));
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivityForResult(intent, TAKE_PHOTO);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			Intent result = new Intent().putExtra("selectedFilename", photoFile.getAbsolutePath());
			getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, result);
		}
		dismiss();
	}
}
