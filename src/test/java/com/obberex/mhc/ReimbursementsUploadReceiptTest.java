package com.obberex.mhc;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.obberex.alightmobilehealth.R;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.MHCDialog;
import com.obberex.server.ReceiptServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReimbursementsUploadReceiptTest {

	private static final String PERIOD = "{\"id\":\"7\",\"periodStartDate\":\"2026-01-01\",\"periodEndDate\":\"2026-12-31\",\"availableAmount\":\"50.00\"}";
	private static final String PROGRAMS = "[{\"id\":\"11\",\"name\":\"Gym Membership\"},{\"id\":\"12\",\"name\":\"Fitness Class\"}]";
	private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
	private static final String[] STORAGE = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};
	private static final String[] CAMERA_AND_STORAGE = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA};

	private ReceiptServer server;
	private MainActivity activity;
	private ReimbursementsUploadReceipt dialog;

	@Before
	public void startServer() throws Exception {
		server = new ReceiptServer(0);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private String receipt(String id, String status) {
		return "{\"id\":\"" + id + "\",\"programName\":\"Fitness Class\",\"amount\":\"30\",\"startDate\":\"2026-03-15\",\"endDate\":\"2026-03-20\","
				+ "\"userNote\":\"Spin\",\"adminNote\":\"Checked\",\"fileName\":\"march.png\",\"imageURL\":\"" + server.url() + "receiptImage/" + id
				+ "\",\"status\":\"" + status + "\"}";
	}

	private String storeReceipt() {
		Map<String, String> fields = new HashMap<>(Map.of("id", "0", "periodID", "7", "reimbursableProgramID", "12",
				"amount", "30", "startDate", "2026-03-15", "fileName", "march.png"));
		return server.store(fields, PNG);
	}

	/** Starts the app as the launcher does, with the extras of one job. */
	private void launch(int action, String receipt, String allPeriods) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("action", action)
				.putExtra("reimbursementPeriod", PERIOD).putExtra("reimbursablePrograms", PROGRAMS);
		if (receipt != null) {
			intent.putExtra("reimbursementReceipt", receipt);
		}
		if (allPeriods != null) {
			intent.putExtra("allPeriods", allPeriods);
		}
		activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		MhcUtils.setServerUrl(server.url());
		dialog = (ReimbursementsUploadReceipt) activity.getFragmentManager().findFragmentByTag("receipt");
	}

	private <T extends View> T view(int id) {
		return dialog.getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private String string(int id) {
		return activity.getString(id);
	}

	private void fill(int program, String amount, String startDate, String endDate) {
		((Spinner) view(R.id.spinner)).setSelection(program);
		for (int id : new int[]{R.id.amount_inputView, R.id.fromDate_view, R.id.toDate_view}) {
			((TextView) view(id)).setError(null);
		}
		((EditText) view(R.id.amount_inputView)).setText(amount);
		((TextView) view(R.id.fromDate_view)).setText(startDate);
		((TextView) view(R.id.toDate_view)).setText(endDate);
	}

	private File imageFile() throws Exception {
		File file = File.createTempFile("receipt", ".png");
		Files.write(file.toPath(), PNG);
		return file;
	}

	private void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the permission request that the last click made, as the system would. */
	private void answerPermissions(String[] permissions, int... results) {
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertArrayEquals(permissions, request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (long deadline = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
			assertFalse("timed out", System.currentTimeMillis() > deadline);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static View withText(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The message dialog on top shows the text; returns the view that shows it. */
	private static View dialogShows(String text) {
		View found = withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
		assertNotNull(text, found);
		return found;
	}

	private static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void uploadSendsTheNewReceiptAndOpensAvailableReimbursements() throws Exception {
		launch(ReimbursementsUploadReceipt.UPLOAD_RECEIPT, null, null);
		assertEquals("01/01/2026 to 12/31/2026", text(R.id.period_view));
		assertEquals("Amount (Max $50.00)", ((EditText) view(R.id.amount_inputView)).getHint().toString());
		fill(2, "40", "03/15/2026", "");
		File image = imageFile();
		dialog.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		assertEquals(image.getName(), text(R.id.filename_view));

		click(view(R.id.doneLink));
		await(() -> ShadowDialog.getLatestDialog() instanceof MHCDialog);
		Map<String, String> stored = server.receipt("1");
		assertEquals("7", stored.get("periodID"));
		assertEquals("12", stored.get("reimbursableProgramID"));
		assertEquals("40", stored.get("amount"));
		assertEquals("2026-03-15", stored.get("startDate"));
		assertEquals(image.getName(), stored.get("fileName"));
		assertArrayEquals(PNG, server.image("1"));

		dialogShows(string(R.string.upload_complete));
		dialogShows(string(R.string.upload_mesg));
		click(dialogShows(string(R.string.done_caps)));
		assertEquals(server.url() + "reimbursement/available", shadowOf(activity).getNextStartedActivity().getDataString());
		assertFalse(dialog.isAdded());
	}

	@Test
	public void editFillsTheFormAndKeepsTheStoredImage() throws Exception {
		String id = storeReceipt();
		launch(ReimbursementsUploadReceipt.EDIT_RECEIPT, receipt(id, "pending"), null);
		assertEquals("Fitness Class", ((Spinner) view(R.id.spinner)).getSelectedItem());
		assertEquals("30", text(R.id.amount_inputView));
		assertEquals("03/15/2026", text(R.id.fromDate_view));
		assertEquals("03/20/2026", text(R.id.toDate_view));
		assertEquals("Spin", text(R.id.userNotes_view));
		assertEquals("Checked", text(R.id.adminNotes_view));
		assertEquals(View.VISIBLE, view(R.id.adminNotes_view).getVisibility());
		assertEquals("march.png", text(R.id.filename_view));

		((EditText) view(R.id.amount_inputView)).setText("35");
		click(view(R.id.doneLink));
		await(() -> ShadowDialog.getLatestDialog() instanceof MHCDialog);
		assertEquals("35", server.receipt(id).get("amount"));
		assertEquals(id, server.receipt(id).get("imageID"));
		assertArrayEquals(PNG, server.image(id));
	}

	@Test
	public void maximumAddsBackTheReceiptAmountUnlessRejected() {
		launch(ReimbursementsUploadReceipt.EDIT_RECEIPT, receipt("1", "pending"), null);
		assertEquals("Amount (Max $80.00)", ((EditText) view(R.id.amount_inputView)).getHint().toString());

		launch(ReimbursementsUploadReceipt.EDIT_RECEIPT, receipt("1", "rejected"), null);
		assertEquals("Amount (Max $50.00)", ((EditText) view(R.id.amount_inputView)).getHint().toString());
		((EditText) view(R.id.amount_inputView)).setText("75");
		click(view(R.id.doneLink));
		assertEquals("Maximum of $50.00 is allowed.", ((EditText) view(R.id.amount_inputView)).getError().toString());
	}

	@Test
	public void viewShowsTheReceiptAndItsStoredImage() throws Exception {
		String id = storeReceipt();
		launch(ReimbursementsUploadReceipt.VIEW_RECEIPT, receipt(id, "approved"), null);
		assertEquals("Period: 01/01/2026 to 12/31/2026", text(R.id.period_view));
		assertEquals("Fitness Class", text(R.id.program_name));
		assertEquals("$30.00", text(R.id.amount_View));
		assertEquals("03/15/2026", text(R.id.fromDate_view));
		assertEquals("03/20/2026", text(R.id.toDate_view));
		assertEquals("Spin", text(R.id.userNotes_view));
		assertEquals(View.VISIBLE, view(R.id.adminNotes_view).getVisibility());

		click(view(R.id.filename_view));
		await(() -> latestPopup() != null);
		assertEquals(1, ((ImageView) latestPopup().getContentView()).getDrawable().getIntrinsicWidth());

		click(view(R.id.doneLink));
		assertFalse(dialog.isAdded());
	}

	@Test
	public void formChecksShowEveryFailureAndSendNothing() throws Exception {
		launch(ReimbursementsUploadReceipt.UPLOAD_RECEIPT, null, null);
		click(view(R.id.doneLink));
		assertEquals(View.VISIBLE, view(R.id.selectProgram_view).getVisibility());
		assertEquals(string(R.string.amt_required), ((EditText) view(R.id.amount_inputView)).getError().toString());
		assertEquals(string(R.string.receipt_date_not_selected), ((TextView) view(R.id.fromDate_view)).getError().toString());
		assertEquals(string(R.string.receipt_date_not_selected), text(R.id.incorrectDates_view));
		assertEquals(View.VISIBLE, view(R.id.imageRequired_view).getVisibility());

		dialog.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(imageFile())));
		fill(1, "0", "03/15/2026", "");
		click(view(R.id.doneLink));
		assertEquals(string(R.string.amt_greate_zero_reqd), ((EditText) view(R.id.amount_inputView)).getError().toString());
		fill(1, ".", "03/15/2026", "");
		click(view(R.id.doneLink));
		assertEquals(string(R.string.amt_greate_zero_reqd), ((EditText) view(R.id.amount_inputView)).getError().toString());
		fill(1, "50.01", "03/15/2026", "");
		click(view(R.id.doneLink));
		assertEquals("Maximum of $50.00 is allowed.", ((EditText) view(R.id.amount_inputView)).getError().toString());
		fill(1, "50", "12/31/2025", "");
		click(view(R.id.doneLink));
		assertEquals(string(R.string.receipt_outside_period), ((TextView) view(R.id.fromDate_view)).getError().toString());
		fill(1, "50", "03/15/2026", "01/01/2027");
		click(view(R.id.doneLink));
		assertEquals(string(R.string.receipt_dates_out_period), ((TextView) view(R.id.toDate_view)).getError().toString());
		fill(1, "50", "03/15/2026", "03/14/2026");
		click(view(R.id.doneLink));
		assertEquals(string(R.string.receipt_start_after_end_date), text(R.id.incorrectDates_view));
		Thread.sleep(200);
		assertNull(server.receipt("1"));

		fill(1, "50", "01/01/2026", "12/31/2026");
		click(view(R.id.doneLink));
		await(() -> server.receipt("1") != null);
		assertEquals("2026-12-31", server.receipt("1").get("endDate"));
	}

	@Test
	public void helpIconsOpenTheirHelpAtTheField() {
		launch(ReimbursementsUploadReceipt.UPLOAD_RECEIPT, null, null);
		int[][] helps = {{R.id.receiptAmountHelp, R.string.reimbursement_amount_help}, {R.id.receiptDatesHelp, R.string.reimbursement_dates_help}};
		for (int[] help : helps) {
			assertEquals("?", text(help[0]));
			click(view(help[0]));
			assertEquals(string(help[1]), ((TextView) latestPopup().getContentView()).getText().toString());
		}
	}

	@Test
	public void datePickerOpensOnTheFieldDateAndShowsTheChosenOne() {
		launch(ReimbursementsUploadReceipt.UPLOAD_RECEIPT, null, null);
		click(view(R.id.doneLink));
		TextView startDate = view(R.id.fromDate_view);
		click(startDate);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar today = Calendar.getInstance();
		assertEquals(today.get(Calendar.YEAR), picker.getDatePicker().getYear());
		assertEquals(today.get(Calendar.DAY_OF_MONTH), picker.getDatePicker().getDayOfMonth());

		picker.updateDate(2026, 2, 5);
		click(picker.getButton(Dialog.BUTTON_POSITIVE));
		assertEquals("03/05/2026", startDate.getText().toString());
		assertNull(startDate.getError());
		assertEquals(View.GONE, view(R.id.incorrectDates_view).getVisibility());

		click(startDate);
		picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(2, picker.getDatePicker().getMonth());
		assertEquals(5, picker.getDatePicker().getDayOfMonth());
	}

	@Test
	public void serverErrorsShowTheServerMessageOrAPlainOne() throws Exception {
		launch(ReimbursementsUploadReceipt.EDIT_RECEIPT, receipt("9", "pending"), null);
		click(view(R.id.doneLink));
		await(() -> ShadowDialog.getLatestDialog() instanceof MHCDialog);
		dialogShows("Receipt 9 does not exist.");

		launch(ReimbursementsUploadReceipt.EDIT_RECEIPT, receipt("9", "pending"), null);
		ReceiptServer stopped = new ReceiptServer(0);
		stopped.stop();
		MhcUtils.setServerUrl(stopped.url());
		ShadowDialog.reset();
		click(view(R.id.doneLink));
		await(() -> ShadowDialog.getLatestDialog() instanceof MHCDialog);
		dialogShows(string(R.string.request_failed));
	}

	@Test
	public void galleryPickShowsTheFileName() throws Exception {
		launch(ReimbursementsUploadReceipt.UPLOAD_RECEIPT, null, null);
		click(view(R.id.chooseImageLink));
		answerPermissions(STORAGE, PERMISSION_GRANTED, PERMISSION_GRANTED);
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());

		File image = imageFile();
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		assertEquals(image.getName(), text(R.id.filename_view));
		assertEquals(View.VISIBLE, view(R.id.filename_view).getVisibility());
	}

	@Test
	public void cameraPhotoIsShownAndUploaded() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		launch(ReimbursementsUploadReceipt.UPLOAD_RECEIPT, null, null);
		click(view(R.id.captureImage));
		answerPermissions(CAMERA_AND_STORAGE, PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED);
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.write(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()).toPath(), PNG);
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		assertEquals(true, text(R.id.filename_view).matches("receipt_\\d+\\.jpg"));
		fill(1, "20", "03/15/2026", "");
		click(view(R.id.doneLink));
		await(() -> server.receipt("1") != null);
		assertArrayEquals(PNG, server.image("1"));
	}

	@Test
	public void reusedImageIsSentByItsReceiptId() throws Exception {
		String id = storeReceipt();
		String periods = "[{\"id\":\"6\",\"receipts\":[" + receipt(id, "approved") + ",{\"id\":\"5\",\"fileName\":\"\"}]}]";
		launch(ReimbursementsUploadReceipt.UPLOAD_RECEIPT, null, periods);
		click(view(R.id.reuseImageLink));
		ListView receipts = (ListView) activity.getFragmentManager().findFragmentByTag("dialog_frag").getView();
		assertEquals(1, receipts.getCount());
		receipts.performItemClick(null, 0, 0);
		assertEquals("march.png", text(R.id.filename_view));

		fill(1, "20", "03/15/2026", "");
		click(view(R.id.doneLink));
		await(() -> server.receipt("2") != null);
		assertEquals(id, server.receipt("2").get("imageID"));
		assertArrayEquals(PNG, server.image("2"));
	}

	@Test
	public void permissionDenialsShowTheirMessages() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		launch(ReimbursementsUploadReceipt.UPLOAD_RECEIPT, null, null);
		PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
		for (boolean rationale : new boolean[]{true, false}) {
			for (String permission : CAMERA_AND_STORAGE) {
				shadowOf(packageManager).setShouldShowRequestPermissionRationale(permission, rationale);
			}
			click(view(R.id.captureImage));
			answerPermissions(CAMERA_AND_STORAGE, PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_DENIED);
			dialogShows(string(R.string.insufficient_perm));
			dialogShows(string(rationale ? R.string.camera_perm : R.string.camera_perm_dna));
			click(view(R.id.chooseImageLink));
			answerPermissions(STORAGE, PERMISSION_DENIED, PERMISSION_DENIED);
			dialogShows(string(rationale ? R.string.storage_perm : R.string.storage_perm_dna));
		}
	}

	@Test
	public void unparseableDatesGiveEmptyTextAndNoOrder() {
		assertEquals("", MhcUtils.formatDateString("03/15/2026", "yyyy-MM-dd", "MM/dd/yyyy"));
		assertFalse(MhcUtils.isDate1BeforeDate2("soon", "03/15/2026", "MM/dd/yyyy"));
		assertFalse(MhcUtils.isDate1BeforeDate2("03/15/2026", "", "MM/dd/yyyy"));
	}
}
