/*
 * Shows a dialog for uploading, editing or viewing one reimbursement receipt. onCreate parses the
 * JSON string arguments into the period, the program list, the receipt and the period list.
 * onCreateView then picks a layout by action and fills either the read-only view
 * (loadViewReceiptData) or the editable form (initUploadForm). The receipt image comes from the
 * gallery, a reuse dialog or a camera dialog; each returns through onActivityResult, which sets
 * the shown file name and imageID, and on newer platforms a permission request passes through
 * onRequestPermissionsResult first. done validates the form and starts UploadReceiptTask, which
 * posts the fields with either an image reference or the image file and then shows a completion
 * dialog.
 */
package com.obberex.mhc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.alightmobilehealth.R;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.MHCDialog;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.widgets.Icon;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A platform DialogFragment. The host must set the arguments and call setFragmentActivity before
 * the dialog is shown, because onCreateView and the handlers read strings and start dialogs
 * through fragmentActivity.
 */
public class ReimbursementsUploadReceipt extends DialogFragment {

	private static final String TAG = "ReimbursementsUploadReceipt";

	/**
	 * Form widgets that only initUploadForm assigns. In view mode they stay null, and done,
	 * onActivityResult and the upload task all read them.
	 */
	EditText attachmentView, amountView,userNotesView;
	TextView fromDateView,toDateView;
	Spinner programsSpinner;

	/**
	 * Request codes passed to startActivityForResult or setTargetFragment, so onActivityResult can
	 * tell which image source answered.
	 */
	private static final int SELECT_IMAGE = 1;
	private static final int REUSE_IMAGE = 2;
	private static final int CAPTURE_IMAGE = 3;

	/**
	 * Codes for the two permission requests, checked in onRequestPermissionsResult to decide which
	 * action to resume.
	 */
	private static final int CAMERA_PERMISSION_REQUEST_CODE=111;
	private static final int IMAGE_UPLOAD_PERMISSION_REQUEST_CODE=112;

	private final String CAMERA_PERMISSION= Manifest.permission.CAMERA;
	private final String READ_STORAGE_PERMISSION= Manifest.permission.READ_EXTERNAL_STORAGE;
	private final String WRITE_STORAGE_PERMISSION= Manifest.permission.WRITE_EXTERNAL_STORAGE;

	View rootView;

	FragmentActivity fragmentActivity;

	float spinnerTextSize;

	/**
	 * reimbursementPeriod's id is kept as programId and sent as periodID. periodStartDate and
	 * periodEndDate are held as MM/dd/yyyy text and serve as the bounds for the date checks in
	 * done.
	 */
	JSONObject reimbursementPeriod,reimbursementReceipt;
	JSONArray programs, periods;
	String programId, availableAmount,periodStartDate,periodEndDate;

    /**
     * Period's available amount plus this receipt's own amount (unless it was rejected). done
     * compares the entered amount against it.
     */
    float availableAmt;

	boolean cameraPermDoNotAsk = false;
	boolean storagePermDoNotAsk = false;

	/**
	 * A non-empty imageID makes the task send a reference to an image already on the server. An
	 * empty one makes it upload the file at selectedImagePath.
	 */
	String imageID = "";
    private String selectedImagePath;
	/**
	 * Maps each program's display name to its id. The upload looks up the spinner's selected text
	 * here, so with duplicate names the last one wins.
	 */
	HashMap<String,String> reimbursablePrograms = new HashMap<>();
	/**
	 * Defaults to UPLOAD_RECEIPT when the caller passes no action argument.
	 */
	int action = 1;
	/**
	 * Stays "0" when no receipt argument is given, and is sent as the id field in either case.
	 */
	String receiptId = "0";
    String errorMessage = "";
    String errorCode = "";
    String title = "";
	/**
	 * Values the caller passes as the "action" argument. Any value other than UPLOAD_RECEIPT or
	 * EDIT_RECEIPT gets the read-only view layout.
	 */
	public static final int UPLOAD_RECEIPT = 1;
	public static final int EDIT_RECEIPT = 2;
	public static final int VIEW_RECEIPT = 3;


	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) { 

		super.onCreate(savedInstanceState);

		String data;

		// Every argument is optional and is parsed in order. A JSONException, such as a missing
		// key, stops the parsing, so the fields after that point stay null or keep their defaults.
		try{
			Bundle arguments = getArguments();
			if (arguments.containsKey("action")) {
				action = getArguments().getInt("action");
			}
			if (arguments.containsKey("reimbursementPeriod")) {
				data = getArguments().getString("reimbursementPeriod");
				reimbursementPeriod = new JSONObject(data);
				programId = reimbursementPeriod.getString("id");
                // The period dates arrive as yyyy-MM-dd and are reshaped to MM/dd/yyyy, the same
                // pattern the date fields and the validation use.
                periodStartDate = MhcUtils.formatDateString(reimbursementPeriod.getString("periodStartDate"),"yyyy-MM-dd","MM/dd/yyyy");
                periodEndDate = MhcUtils.formatDateString(reimbursementPeriod.getString("periodEndDate"),"yyyy-MM-dd","MM/dd/yyyy");
			}
			if (arguments.containsKey("reimbursablePrograms")) {
				data = getArguments().getString("reimbursablePrograms");
				programs = new JSONArray(data);
			}
			if (arguments.containsKey("reimbursementReceipt")) {
				data = getArguments().getString("reimbursementReceipt");
				reimbursementReceipt = new JSONObject(data);
				receiptId = reimbursementReceipt.getString("id");
				// Starts imageID at the receipt's id, so saving an edit without picking a new
				// image resends the existing image by reference.
				imageID = receiptId;
			}
			if (arguments.containsKey("allPeriods")) {
				data = getArguments().getString("allPeriods");
				periods = new JSONArray(data);
			}

			spinnerTextSize=getActivity().getResources().getDimension(com.obberex.mhcsdk.R.dimen.textLg3);

		}
		catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // request records which denial message to show: -1 means none, 0 means camera, 1 means
        // storage.
        int request = -1;
        boolean isSatisfied = true;
        boolean isPermNeverAskAgain = false;
        boolean isCamera = false;
        // Each permission is read with its own result. A denied permission for which no rationale
        // may be shown is treated as "never ask again", which takes priority over a plain denial.
        for (int i=0;i<permissions.length; i++) {

            String permission= permissions[i];
            int result = grantResults[i];

            // When a rationale may be shown or the permission was granted, only an actual denial
            // marks the request as unsatisfied.
            if (shouldShowRequestPermissionRationale(permission) || result == PackageManager.PERMISSION_GRANTED) {

                if (result != PackageManager.PERMISSION_GRANTED) {
                    isSatisfied = false;
                    if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
                        request = 0;
                    } else if (requestCode == IMAGE_UPLOAD_PERMISSION_REQUEST_CODE) {
                        request = 1;
                    }

                }

            } else {
                if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
                    isPermNeverAskAgain = true;
                    isCamera = true;
                } else if (requestCode == IMAGE_UPLOAD_PERMISSION_REQUEST_CODE) {
                    isPermNeverAskAgain = true;
                    isCamera = false;
                }
            }

        }

		// A "never ask again" denial shows the message that points the user to settings and ends
		// the handling. The camera or storage wording follows the request code.
		if(isPermNeverAskAgain){
            if(isCamera){
                MhcUIHelper.showMessageDialog(getActivity(),getResources().getString(R.string.insufficient_perm),getResources().getString(R.string.camera_perm_dna));

            }else {
                MhcUIHelper.showMessageDialog(getActivity(),getResources().getString(R.string.insufficient_perm),getResources().getString(R.string.storage_perm_dna));

            }
            return;
        }

        // Plain denial, for example storage granted but camera denied during the camera request:
        // request is 0, so the camera message shows and no capture starts.
        if(!isSatisfied) {
            if (request == 0) {
				MhcUIHelper.showMessageDialog(getActivity(),getResources().getString(R.string.insufficient_perm),getResources().getString(R.string.camera_perm));
                return;

            }else if (request == 1) {
				MhcUIHelper.showMessageDialog(getActivity(),getResources().getString(R.string.insufficient_perm),getResources().getString(R.string.storage_perm));
                return;
            }
        }

        // The action resumes only when every permission in the request was granted.
        if(isSatisfied && requestCode == CAMERA_PERMISSION_REQUEST_CODE){
            captureImage();

        }else if(isSatisfied && requestCode == IMAGE_UPLOAD_PERMISSION_REQUEST_CODE){
            uploadImage();
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The window title is removed because the layout's own title bar view is styled with the
		// title below.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		try {

			// Upload and edit share one layout and initUploadForm. They differ in their title and
			// in whether a receipt argument was given, and the form is built only when a period
			// was passed.
			if(action == UPLOAD_RECEIPT){
				rootView = inflater.inflate(R.layout.reimbursements_upload_receipt, container);
				// The title is assigned before initUploadForm or loadViewReceiptData runs, because
				// both pass it on to the theme manager.
				title = fragmentActivity.getResources().getString(R.string.upload_lbl);
				if(reimbursementPeriod != null) {
					initUploadForm(reimbursementPeriod);
				}
			}else if(action == EDIT_RECEIPT){
				rootView = inflater.inflate(R.layout.reimbursements_upload_receipt, container);
				title = fragmentActivity.getResources().getString(R.string.edit_receipt);
				if(reimbursementPeriod != null) {
					initUploadForm(reimbursementPeriod);
				}
			}else {
				rootView = inflater.inflate(R.layout.reimbursements_view_receipt, container);
				title = fragmentActivity.getResources().getString(R.string.view_receipt);
				loadViewReceiptData();
			}

			MhcThemeManager.styleDialogTitleBar(rootView.findViewById(com.obberex.mhcsdk.R.id.titleBarView), title);

			// Help icons show a help bubble anchored at the amount field or the date field. A
			// layout without an icon skips its listener.
			Icon amtHelpIconCtl = rootView.findViewById(R.id.receiptAmountHelp);
			MhcThemeManager.setIcon(amtHelpIconCtl, Theme.HELP_ICON);
			if(amtHelpIconCtl != null) {
				amtHelpIconCtl.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						View anchorView = rootView.findViewById(R.id.amount_inputView);
						String msg = getActivity().getResources().getString(R.string.reimbursement_amount_help);
						MhcUIHelper.displayContextHelp(fragmentActivity, rootView, anchorView, msg );
					}
				});
			}
			Icon datesHelpIconCtl = rootView.findViewById(R.id.receiptDatesHelp);
			MhcThemeManager.setIcon(datesHelpIconCtl, Theme.HELP_ICON);
			if(datesHelpIconCtl != null) {
				datesHelpIconCtl.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						View anchorView = rootView.findViewById(R.id.toDate_view);
						String msg = getActivity().getResources().getString(R.string.reimbursement_dates_help);
						MhcUIHelper.displayContextHelp(fragmentActivity, rootView, anchorView, msg );
					}
				});
			}
		} catch (Exception e) {
			// Any failure while building the view is only logged, and rootView is still returned
			// even if it is partly set up.
			e.printStackTrace();
		}

        return rootView;

	}

    /**
     * Must be called before the dialog is shown, since fragmentActivity supplies resources, help
     * bubbles and the completion dialog.
     */
    public void setFragmentActivity(FragmentActivity fa) {
		fragmentActivity = fa;
	}

	/**
	 * Fills the read-only layout from reimbursementReceipt. A missing key throws JSONException,
	 * which onCreateView catches.
	 */
	public void loadViewReceiptData() throws JSONException{

		MhcThemeManager.styleListBlock(rootView);
		MhcThemeManager.styleDialogTitleBar(rootView.findViewById(com.obberex.mhcsdk.R.id.titleBarView), title);

        // Built from the MM/dd/yyyy period bounds prepared in onCreate.
        String periodStr = "Period: " + periodStartDate + " to " + periodEndDate;
        TextView periodView = rootView.findViewById(R.id.period_view);
		MhcThemeManager.makeBody(periodView);
		periodView.setText(periodStr);

		TextView programNameView = rootView.findViewById(R.id.program_name);
		MhcThemeManager.makeHeading2(programNameView);
		String programName = reimbursementReceipt.getString("programName");
		programNameView.setText(programName);

		TextView amtView = rootView.findViewById(R.id.amount_View);
		MhcThemeManager.makeHeading2(amtView);
		String amount = reimbursementReceipt.getString("amount");
		String formatAmount = MhcUtils.formatAmountAsString(amount);
		amtView.setText(formatAmount);

		TextView fromDateView = rootView.findViewById(R.id.fromDate_view);
		MhcThemeManager.makeBody(fromDateView);
		MhcThemeManager.makeBody(rootView.findViewById(R.id.toLbl_view));

		String startDate = reimbursementReceipt.getString("startDate");

        // Receipt dates are stored as yyyy-MM-dd and are shown as MM/dd/yyyy.
        startDate = MhcUtils.formatDateString(startDate,"yyyy-MM-dd","MM/dd/yyyy");
		fromDateView.setText(startDate);

		TextView toDateView = rootView.findViewById(R.id.toDate_view);
		MhcThemeManager.makeBody(toDateView);

		String endDate = reimbursementReceipt.getString("endDate");
        endDate = MhcUtils.formatDateString(endDate,"yyyy-MM-dd","MM/dd/yyyy");
		toDateView.setText(endDate);

		TextView userNotesView = rootView.findViewById(R.id.userNotes_view);
		MhcThemeManager.styleField(userNotesView);
		String userNote = reimbursementReceipt.getString("userNote");
		userNotesView.setText(userNote);

		String adminNote = reimbursementReceipt.getString("adminNote");
		// org.json's getString turns a JSON null into the text "null", so that text is treated
		// like an empty note and the admin note stays hidden.
		if(adminNote != null && !adminNote.isEmpty() && !adminNote.equals("null")) {
			TextView adminNotes = rootView.findViewById(R.id.adminNotes_view);
			MhcThemeManager.styleField(adminNotes);
			adminNotes.setText(adminNote);
			adminNotes.setVisibility(View.VISIBLE);
		}

		String fileName = reimbursementReceipt.getString("fileName");
		String imageURL = reimbursementReceipt.getString("imageURL");

		TextView filenameView = rootView.findViewById(R.id.filename_view);

		// The image URL is kept in the view's tag and read back on click to show the uploaded
		// image.
		if(!fileName.isEmpty()){
			MhcThemeManager.makeLink(filenameView);
			filenameView.setText(fileName);
			filenameView.setTag(imageURL);
			filenameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MhcUIHelper.displayUploadedReceipt(fragmentActivity, rootView, view.getTag().toString());
				}
			});
			filenameView.setVisibility(View.VISIBLE);
		}

        // In view mode Done only closes the dialog; nothing is submitted.
        TextView doneView = rootView.findViewById(R.id.doneLink);
        MhcThemeManager.makeLink(doneView);

        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeForm();
            }
        });


	}
	
	/**
	 * Reads the passed period object, which shadows the field of the same name; onCreateView
	 * passes that field.
	 */
	public void initUploadForm(JSONObject reimbursementPeriod) throws JSONException{

		MhcThemeManager.styleDialog(getDialog(), title);
		MhcThemeManager.styleListBlock(rootView.findViewById(R.id.receiptList));

		rootView.findViewById(com.obberex.mhcsdk.R.id.titleBarView);

        String startDate,endDate,periodStr;

        periodStr = periodStartDate + " to " + periodEndDate;

        TextView periodView = rootView.findViewById(R.id.period_view);
        MhcThemeManager.makeSectionBlock(periodView);
		MhcThemeManager.makeBodyBold(periodView);
        periodView.setText(periodStr);

        String availableAmountStr,amount,programName,userNote,filename,imageURL,adminNote;
        // Blank defaults for a new upload, so the isEmpty checks below leave the fields unfilled
        // when no receipt was passed.
        amount = programName = startDate = endDate = userNote = adminNote = filename = imageURL = "";

        if(reimbursementReceipt != null) {
            amount = reimbursementReceipt.getString("amount");
            programName = reimbursementReceipt.getString("programName");
            startDate = reimbursementReceipt.getString("startDate");
            endDate = reimbursementReceipt.getString("endDate");

            userNote = reimbursementReceipt.getString("userNote");
            adminNote = reimbursementReceipt.getString("adminNote");
            filename = reimbursementReceipt.getString("fileName");
            imageURL = reimbursementReceipt.getString("imageURL");
        }

        // The cap is the period's available amount plus this receipt's own amount, so an edit can
        // keep what the receipt already claims. For example, 150 available plus an approved 40
        // gives 190, while a rejected 40 leaves 150.
        availableAmountStr = reimbursementPeriod.getString("availableAmount");
        availableAmt = Float.parseFloat(availableAmountStr);

        float receiptAmt = 0;

        if(!amount.isEmpty()) {

            // Status is read only when a receipt supplied an amount; a rejected receipt adds
            // nothing to the cap.
            String status = reimbursementReceipt.getString("status");

            if(!status.equals("rejected")){
                receiptAmt = Float.parseFloat(amount);
            }
        }

        availableAmt = availableAmt + receiptAmt;
        availableAmount  = "" + MhcUtils.round(availableAmt,2);

		amountView = rootView.findViewById(R.id.amount_inputView);
		MhcThemeManager.styleField(amountView);

		// The hint shows the rounded cap, for example "Amount (Max $190...)", where the exact
		// digits depend on MhcUtils.round.
		String hint = "Amount (Max ";

		hint = hint +  "$" + availableAmount + ")";
		amountView.setHint(hint);

		if(!amount.isEmpty()) {
			amountView.setText(amount);
		}

		MhcThemeManager.styleSpinner( rootView.findViewById(R.id.spinnerView));

        programsSpinner = rootView.findViewById(R.id.spinner);
		// Hides the "select a program" error once any entry other than the placeholder is chosen.
		// The cast assumes the item view is a TextView, and any exception is ignored.
		programsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {

				try {
					TextView tv = (TextView) view;
					MhcThemeManager.styleSpinnerSelectedItem(tv);
					tv.setPadding(3, 3, 3, 3);
					String programName = tv.getText().toString();
					if(!programName.equals("Select Program")){
						rootView.findViewById(R.id.selectProgram_view).setVisibility(View.GONE);
					}					
				} catch (Exception e) {

				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// The placeholder sits at index 0, so program i is at spinner position i+1. done checks
		// for the same placeholder text.
		ArrayList<String> spinnerArray = new ArrayList <String>();
		
		spinnerArray.add("Select Program");
		
		int spinnerDefaultSelection = 0;

		JSONObject element;

        for(int i=0; i< programs.length();i++){
			element = programs.getJSONObject(i);

			String programNameStr = element.getString("name");
			spinnerArray.add(programNameStr );
			// For example, with programs [A, B] and the receipt's program B, the default selection
			// is 2. With duplicate names the last match is selected.
			if(programNameStr.equals(programName)) {
				spinnerDefaultSelection = i + 1;
			}
			reimbursablePrograms.put(programNameStr,element.getString("id"));
		}

		// Drop-down rows are styled by MhcThemeManager.styleField with a font size of 0, and the
		// list's scroll bar is turned off.
		ArrayAdapter spinnerArrayAdapter =  new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,spinnerArray){
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent){

				int fontSize = 0;
				TextView tv = (TextView) super.getDropDownView(position, null, parent);
				MhcThemeManager.styleField(tv ,fontSize);

				parent.setVerticalScrollBarEnabled(false);
				return tv;
			}
		};

		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);

		programsSpinner.setAdapter(spinnerArrayAdapter);
		
		// With no matching program the spinner stays on the placeholder.
		if(spinnerDefaultSelection>0){
			programsSpinner.setSelection(spinnerDefaultSelection);
		}
		
		TextView label = rootView.findViewById(R.id.fromLbl);
		MhcThemeManager.makeBodyBold(label);
		
		label = rootView.findViewById(R.id.toLbl);
		MhcThemeManager.makeBodyBold(label);
		
		fromDateView = rootView.findViewById(R.id.fromDate_view);
		MhcThemeManager.styleField(fromDateView);

        // Receipt dates are reshaped from yyyy-MM-dd to MM/dd/yyyy; for a new upload they stay
        // empty. setDate then makes each field open a date picker.
        startDate = MhcUtils.formatDateString(startDate,"yyyy-MM-dd","MM/dd/yyyy" );
		fromDateView.setText(startDate);
		setDate(getActivity(), fromDateView);
		
		toDateView = rootView.findViewById(R.id.toDate_view);
		MhcThemeManager.styleField(toDateView);

        endDate = MhcUtils.formatDateString(endDate,"yyyy-MM-dd","MM/dd/yyyy" );

		toDateView.setText(endDate);
		setDate(getActivity(), toDateView);
		
		attachmentView = rootView.findViewById(R.id.filename_view);

		MhcThemeManager.styleField(attachmentView);

		// An existing attachment shows its name and keeps its URL in the tag, and imageID still
		// holds the receipt id.
		if(!filename.isEmpty()) {
			attachmentView.setText(filename);
			attachmentView.setTag(imageURL);
			attachmentView.setVisibility(View.VISIBLE);
		}

		userNotesView = rootView.findViewById(R.id.userNotes_view);

		MhcThemeManager.styleField(userNotesView);

		if(!userNote.isEmpty()) {
			userNotesView.setText(userNote);
		}

        if(!adminNote.isEmpty() && !adminNote.equals("null")) {
            TextView adminNotes = rootView.findViewById(R.id.adminNotes_view);
            MhcThemeManager.styleField(adminNotes);
            adminNotes.setText(adminNote);
            adminNotes.setVisibility(View.VISIBLE);
        }

		View.OnClickListener clickListener = null;
		
		TextView chooseImgLink = rootView.findViewById(R.id.chooseImageLink);
		MhcThemeManager.makeLink(chooseImgLink);

        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On Android M and later the storage permissions are requested first, and
                // onRequestPermissionsResult calls uploadImage once all of them are granted. Older
                // platforms grant them at install, so the picker opens at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{READ_STORAGE_PERMISSION,WRITE_STORAGE_PERMISSION}, IMAGE_UPLOAD_PERMISSION_REQUEST_CODE);
                } else {
                    uploadImage();
                }

            }
        };

		chooseImgLink.setOnClickListener(clickListener);

		TextView reuseImgLink = rootView.findViewById(R.id.reuseImageLink);
		MhcThemeManager.makeLink(reuseImgLink);

		clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					reuseImage();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		reuseImgLink.setOnClickListener(clickListener);

		// The capture link is shown only on devices that report a camera.
		if(getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

			TextView captureImg = rootView.findViewById(R.id.captureImage);
			MhcThemeManager.makeLink(captureImg);
			captureImg.setVisibility(View.VISIBLE);

			clickListener = new View.OnClickListener() {
                @Override
				public void onClick(View view) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The camera request includes the storage permissions as well, and
                        // onRequestPermissionsResult calls captureImage only when all three are
                        // granted.
                        requestPermissions(new String[]{READ_STORAGE_PERMISSION,WRITE_STORAGE_PERMISSION, CAMERA_PERMISSION}, CAMERA_PERMISSION_REQUEST_CODE);
                    } else {
                       captureImage();
                    }
                }
            };

			captureImg.setOnClickListener(clickListener);
		}
		
		View.OnClickListener listener = null;
		
		TextView cancelLinkTextView = rootView.findViewById(R.id.cancelLink);
		MhcThemeManager.makeLink(cancelLinkTextView);
		
		listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeForm();
            }
        };
		
		cancelLinkTextView.setOnClickListener(listener);
		
		TextView doneLinkTextView = rootView.findViewById(R.id.doneLink);
		MhcThemeManager.makeLink(doneLinkTextView);
		
		listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                done();
            }
        };
		
		doneLinkTextView.setOnClickListener(listener);

	}

    /**
     * CameraPhotoHandler targets this fragment with CAPTURE_IMAGE. Its result arrives in
     * onActivityResult with the full path in the "selectedFilename" extra.
     */
    private void captureImage() {

        CameraPhotoHandler dialog = new CameraPhotoHandler();
        dialog.setTargetFragment(ReimbursementsUploadReceipt.this, CAPTURE_IMAGE);
        dialog.show(getActivity().getFragmentManager(), "dialog_frag");
    }

    private void uploadImage() {

        // Before KitKat a local-only GET_CONTENT picker for images is used; later versions pick
        // from the external images store. Both answer with SELECT_IMAGE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(intent, SELECT_IMAGE);
        }else{
            startActivityForResult(new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI), SELECT_IMAGE);
        }
    }
    /**
     * Opens the reuse dialog with the current period and the list of periods. Its answer comes
     * back under REUSE_IMAGE with the extras selectedFilename and selectedReceiptID.
     */
    private void reuseImage() throws JSONException{

        Bundle args = new Bundle();
        args.putString("reimbursementPeriod", reimbursementPeriod.toString());
        args.putString("periods", periods.toString());

        ReimbursementsReuseReceipt reuseReceiptDlg = new ReimbursementsReuseReceipt();
        reuseReceiptDlg.setArguments(args);
        reuseReceiptDlg.setTargetFragment(ReimbursementsUploadReceipt.this, REUSE_IMAGE);
        reuseReceiptDlg.setFragmentActivity(fragmentActivity);
        reuseReceiptDlg.show(getActivity().getFragmentManager(),"dialog_frag");

    }

	/**
	 * Only RESULT_OK is handled, so a cancelled pick keeps the previous attachment. Each branch
	 * sets the shown file name and imageID, and the upload task follows imageID.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		String selectedFilename;

		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == SELECT_IMAGE) {
								
				Uri selectedImageUri = data.getData();
                selectedImagePath = getPath(selectedImageUri);

                if (selectedImagePath != null) {
					// The shown name is the last path segment; for example, ".../DCIM/r1.jpg"
					// shows "r1.jpg".
					String split[] = selectedImagePath.split("/");
					selectedFilename = "";
					if (split.length > 0) {
						selectedFilename = split[split.length - 1];
					}
				} else {
					// When no path can be resolved, a fixed name is shown but selectedImagePath
					// stays null. The task then stops with the img_upload_failed message.
					selectedFilename =  "receipt_image.jpg";
				}

                attachmentView.setText(selectedFilename);
				// Clearing imageID makes the task upload the picked file instead of referencing a
				// stored image.
				imageID = "";
				
			} 
			if (requestCode == REUSE_IMAGE) {
				selectedFilename = data.getExtras().get("selectedFilename").toString();
				attachmentView.setText(selectedFilename);
				// A reused image is sent by its receipt id, and the old selectedImagePath is
				// ignored because imageID is now non-empty.
				imageID = data.getExtras().getString("selectedReceiptID");
				
			}
			if (requestCode == CAPTURE_IMAGE) {
								
				selectedImagePath = data.getExtras().get("selectedFilename").toString();
				String split[] = selectedImagePath.split("/");
				selectedFilename = "";
				if(split.length > 0) {
					selectedFilename = split[split.length - 1];
				}	
				attachmentView.setText(selectedFilename);	
				imageID = "";
			}
			// Any successful pick shows the attachment and hides the "image required" error that
			// done may have raised.
			attachmentView.setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.imageRequired_view).setVisibility(View.GONE);
		}
	}

	private Bitmap decodeUri(Uri selectedImage) throws FileNotFoundException {

        // Decode just the boundaries
        BitmapFactory.Options bitmapOpts = new BitmapFactory.Options();
        bitmapOpts.inJustDecodeBounds = true;

        BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(selectedImage), null, bitmapOpts);

        // Find the correct scale value. It should be a power of 2
        final int REQUIRED_SIZE = 140;
        int width_tmp = bitmapOpts.outWidth, height_tmp = bitmapOpts.outHeight;
        int scale = 1;
        while (true) {
			if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
				break;
			}
			width_tmp /= 2; height_tmp /= 2;
			scale *= 2;
        }

        // decode with inSampleSize
        BitmapFactory.Options scaledOptions = new BitmapFactory.Options();
        scaledOptions.inSampleSize = scale;
        return BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(selectedImage), null, scaledOptions );

    }

    /**
     * Returns null only for a null URI; otherwise it returns the media store path or the URI's own
     * path.
     */
    public String getPath(Uri uri) {

        // just some safety built in
        if( uri == null ) {
            Log.e(TAG,"URI IS NULL!!!!");
            return null;
        }
        // try to retrieve the image from the media store first
        // this will only work for images selected from gallery
        String[] projection = { MediaStore.Images.Media.DATA };
        // The DATA column holds the file path that the upload task opens as a File. If the query
        // returns no cursor or no row, the URI's own path is used.
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
        if( cursor != null ){
            try {
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } finally {
                cursor.close();
            }
        }
        // this is our fallback here
        return uri.getPath();
    }
	

	
	@SuppressLint("SimpleDateFormat")
	private void setDate(Activity activityContext, final TextView dateView) {

		dateView.setTag(dateView.getText().toString());
		
		dateView.setOnClickListener(new View.OnClickListener() {
			@Override
			 public void onClick(View v) {

				// An empty field opens the picker on today's date. The text is split as
				// MM/dd/yyyy, and the month is lowered by one because the picker counts months
				// from zero, so month 7 opens as 6.
				String strDate = ((TextView)v).getText().toString();
				
				if(strDate.isEmpty()) {

                    final Calendar c = Calendar.getInstance();

					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
					strDate = sdf.format(c.getTime());
				}
				
				String parts[] = strDate.split("/");
				
				int month = Integer.parseInt(parts[0]) - 1;
				int day = Integer.parseInt(parts[1]);
				int year = Integer.parseInt(parts[2]);

				DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

						// Time.set takes the picker's zero-based month unchanged. The result is
						// formatted back as MM/dd/yyyy, the pattern done and the upload task
						// parse.
						Time chosenDate = new Time();
						chosenDate.set(dayOfMonth, monthOfYear, year);
						long dt = chosenDate.toMillis(true);
						CharSequence str = DateFormat.format("MM/dd/yyyy", dt);

						dateView.setText(str.toString());
						// Picking a date clears the field's error and the shared incorrect-dates
						// message.
						dateView.setError(null);
						rootView.findViewById(R.id.incorrectDates_view).setVisibility(View.GONE);

					}
				};

				final DatePickerDialog holoDatePicker =  MhcUIHelper.getHoloDatePicker( activityContext,dateSetListener,year,month,day);
				holoDatePicker.setMessage(fragmentActivity.getResources().getString(R.string.select_date));
				holoDatePicker.show();

			  } 
					
			});
	}
	
	private void closeForm(){

		this.dismiss();

	}
	
	/**
	 * Runs every check before deciding, so all errors show at once; the upload starts only when no
	 * check sets cancel.
	 */
	private void done(){

		View focusView = null;
		boolean cancel = false;
		String errMsg;

		String amountTxt = amountView.getText().toString();
		String filenameTxt = attachmentView.getText().toString();

		String program = (String) programsSpinner.getSelectedItem();

		// A partial number such as "." counts as 0 and shows the greater-than-zero error.
		float amount = 0;
		try {
			amount = Float.parseFloat(amountTxt);
		} catch (NumberFormatException e) {
		}

		// Must match the placeholder text added in initUploadForm.
		if(program.equals("Select Program")){
			rootView.findViewById(R.id.selectProgram_view).setVisibility(View.VISIBLE);
			cancel = true;
		}

		// Empty text gives the "required" error and 0 gives the "greater than zero" error.
		// Otherwise the amount is compared with the cap; for example, 200 against a cap of 190
		// shows "Maximum of $190... is allowed."
		if (TextUtils.isEmpty(amountTxt)) {
			amountView.setError(fragmentActivity.getResources().getString(R.string.amt_required));
			focusView = amountView;
			cancel = true;
		} else if (amount == 0) {
			amountView.setError(fragmentActivity.getResources().getString(R.string.amt_greate_zero_reqd));
			focusView = amountView;
			cancel = true;
		} else {

            if(amount > availableAmt){

                errMsg = "Maximum of $" + availableAmount + " is allowed.";
                amountView.setError(errMsg);
                focusView = amountView;
                cancel = true;
            }

		}

        String startDate = fromDateView.getText().toString();

        if(startDate != null && !startDate.isEmpty()) {

            // The start date fails when it falls before the period start or after the period end.
            if (MhcUtils.isDate1BeforeDate2(startDate, periodStartDate, "MM/dd/yyyy") ||
                    MhcUtils.isDate1BeforeDate2(periodEndDate, startDate, "MM/dd/yyyy")) {

                errMsg = fragmentActivity.getResources().getString(R.string.receipt_outside_period);
                fromDateView.setError(errMsg);
                TextView incorrDatesView = rootView.findViewById(R.id.incorrectDates_view);
                errMsg = fragmentActivity.getResources().getString(R.string.receipt_dates_must_be_in_period);
                incorrDatesView.setText(errMsg);
                incorrDatesView.setVisibility(View.VISIBLE);
                cancel = true;

            }
        }else {

            // A missing start date blocks the upload and sets the same message on the field and on
            // the shared error view.
            errMsg = fragmentActivity.getResources().getString(R.string.receipt_date_not_selected);
            fromDateView.setError(errMsg);

            TextView incorrDatesView = rootView.findViewById(R.id.incorrectDates_view);
            String msg = fragmentActivity.getResources().getString(R.string.receipt_date_not_selected);
            incorrDatesView.setText(msg);
            incorrDatesView.setVisibility(View.VISIBLE);
            cancel = true;
        }

		String endDate;
		endDate = toDateView.getText().toString();

		// The end date is optional. It is checked only when set, and the task sends it only when
		// it is non-empty.
		if(endDate != null && !endDate.isEmpty()) {

			if (MhcUtils.isDate1BeforeDate2(endDate, periodStartDate, "MM/dd/yyyy") ||
					MhcUtils.isDate1BeforeDate2(periodEndDate, endDate, "MM/dd/yyyy")) {


				toDateView.setError(fragmentActivity.getResources().getString(R.string.receipt_dates_out_period));
				rootView.findViewById(R.id.incorrectDates_view).setVisibility(View.VISIBLE);

				cancel = true;

			}

			// An end date before the start date replaces the shared error text with the
			// start-after-end message.
			if (MhcUtils.isDate1BeforeDate2(endDate, startDate, "MM/dd/yyyy")) {

				TextView incorrDatesView = rootView.findViewById(R.id.incorrectDates_view);
				incorrDatesView.setText(fragmentActivity.getResources().getString(R.string.receipt_start_after_end_date));
				incorrDatesView.setVisibility(View.VISIBLE);

				cancel = true;

			}
		}

		// An attachment name is required; it is set by a pick or prefilled from an existing
		// receipt.
		if(filenameTxt.isEmpty()){
			rootView.findViewById(R.id.imageRequired_view).setVisibility(View.VISIBLE);
			cancel = true;
		}

		// Only the amount field ever sets focusView, so focus moves only for amount errors.
		if (focusView != null) {
			// There was an error; focus the first form field with an error.
			focusView.requestFocus();
		}

		if(!cancel){
			final UploadReceiptTask task = new UploadReceiptTask(getActivity());
			task.execute((Void) null);
		}

	}

    /**
     * Keeps the server's error message and code so that showError can display them in
     * onPostExecute.
     */
    private void setError( JSONObject results) {
        errorMessage = MhcUtils.getErrorMessage(results, "");
        errorCode = MhcUtils.parseJSON(results, "errorCode", "");
    }

    private void showError() {
        MhcUIHelper.showError(fragmentActivity, errorCode, errorMessage);
    }

	/**
	 * Posts the form to the uploadReimbursementReceipt API. doInBackground returns false with
	 * errorMessage set on failure, and onPostExecute shows either the error or the completion
	 * dialog.
	 */
	private class UploadReceiptTask extends MHCAsyncTask {
          public UploadReceiptTask(Context context) {
			  super(context);

          }
  		  @Override
          protected Boolean doInBackground(Void... params) {

        	  try {        		      			
        		  
        		  String url = MhcUtils.getUrlForApi("uploadReimbursementReceipt/");
				  List<NameValuePair> nvps = new ArrayList<>();
        		  // id is the receipt id ("0" without a receipt) and periodID is the period's id
        		  // kept in programId.
        		  nvps.add(new NameValuePair("id", receiptId));
        		  nvps.add(new NameValuePair("periodID", programId));

                  String programName = (String) programsSpinner.getSelectedItem();
                  // The program id is looked up by the spinner's displayed name. The string
                  // concatenation turns a missing entry into the text "null".
                  nvps.add(new NameValuePair("reimbursableProgramID", ""+reimbursablePrograms.get(programName)));

                  nvps.add(new NameValuePair("amount", amountView.getText().toString()));

                  String date;
                  date = fromDateView.getText().toString();
                  // Dates go back to the server as yyyy-MM-dd, the reverse of the display
                  // conversion.
                  date = MhcUtils.formatDateString(date,"MM/dd/yyyy","yyyy-MM-dd");
                  nvps.add(new NameValuePair("startDate",date));
                  date = toDateView.getText().toString();
                  if(date != null && !date.isEmpty()) {
                      date = MhcUtils.formatDateString(date, "MM/dd/yyyy", "yyyy-MM-dd");
                      nvps.add(new NameValuePair("endDate", date));
                  }
                  String userNotesTxt = userNotesView.getText().toString();
                  if(!userNotesTxt.isEmpty()) {
                      nvps.add(new NameValuePair("userNote", userNotesTxt));
                  }

                  nvps.add(new NameValuePair("fileName", attachmentView.getText().toString()));

                  JSONObject results;

				  // A non-empty imageID posts the fields with a reference to the existing image.
				  // Otherwise the file at selectedImagePath is uploaded with them.
				  if(!imageID.isEmpty()) {

					  nvps.add(new NameValuePair("imageID", imageID));

					  results = MhcUtils.getAPIResult(url, nvps);

				  }else{

					  if(selectedImagePath != null && !selectedImagePath.isEmpty()) {

						  File file = new File(selectedImagePath);

						  results = MhcUtils.uploadImageFileToServer(url, nvps, file);

					  }else{

						  // No resolved path means nothing can be uploaded, so the task fails with
						  // the image upload message.
						  errorMessage = fragmentActivity.getResources().getString(R.string.img_upload_failed);
						  return false;
					  }

				  }

				  // Any status other than "success" counts as failure, and the server's message
				  // and code are kept for display.
				  String status = results.getString("status");
        		  if (!status.equals("success")) {
						setError(results);
						return false;
				  }

                  // Optional extraData in a successful result is passed to
                  // MhcUIHelper.setUnReportedPoints.
                  if (results.has("extraData")){
                      JSONObject extraData = results.getJSONObject("extraData");
                      MhcUIHelper.setUnReportedPoints(extraData);
                  }

        	  }catch( Exception e ) {
        		  
        		  // Any exception, including a missing status key, is logged and reported as
        		  // failure.
        		  Log.e(TAG, "Exception", e);
        		  return false;
        	  }

              return true;
		  }
          
          /**
          Runs on UI thread after the upload has finished.
          Shows the completion dialog or the error message.
          */
          @Override
          protected void onPostExecute(Boolean success) {

        	  super.onPostExecute(success);
                        	  
        	  if(!success) {

					showError();
					return;
        	  }
                      	  
        	  final MHCDialog dialog = new MHCDialog(fragmentActivity, MHCDialog.DialogType.INFO_MESSAGE);
        	  dialog.setTitle(fragmentActivity.getResources().getString(R.string.upload_complete));
        	  dialog.setMessage(fragmentActivity.getResources().getString(R.string.upload_mesg));
        	  dialog.setButtonLabel(fragmentActivity.getResources().getString(R.string.done_caps));
        	  // Done dismisses the message, navigates to "reimbursement/available" and closes this
        	  // form.
        	  dialog.setListener(new View.OnClickListener() {
        		     @Override
        		     public void onClick(View v) { 
        		        dialog.dismiss();
        		        MhcUIHelper.navigateLink(fragmentActivity, "reimbursement/available", MhcUIHelper.isTablet(ReimbursementsUploadReceipt.this.getActivity()), true);
                        closeForm();
        		    }
        	    });        	  	        	  
        	  dialog.show();

          }
    }
}
