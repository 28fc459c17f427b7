/*
 * Shows a dialog that uploads all record categories at once and reports each category in its own
 * row of label, progress bar, status icon and message text. Once the view exists, it loads
 * DeviceSettings from default shared preferences, binds the rows and starts an UploadAll
 * AsyncTask. That task runs TransactionSyncer.uploadAll on a worker thread with an UploadListener
 * attached, and the package's updater runnables change rows through the task's dialog field. When
 * the task ends, an audit entry is saved, retry is shown or hidden, and rows follow the visible
 * menu items. Dismissal notifies the target HomeFragment.
 */
package com.drarovik.timekeeperusls.DialogFragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.drarovik.timekeeperusls.Fragments.HomeFragment;
import com.drarovik.timekeeperusls.Interfaces.CompleteListener;
import com.drarovik.timekeeperusls.Models.AuditLog;
import com.drarovik.timekeeperusls.Models.DeviceSettings;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.Debugger;
import com.drarovik.timekeeperusls.Utils.TransactionSyncer;
import com.drarovik.timekeeperusls.Utils.UserPreferences;
import com.drarovik.timekeeperusls.Utils.Utility;

import java.util.Date;

public class SyncAllDataDialog extends DialogFragment implements CompleteListener {
	/**
	 * Set in onViewCreated from getContext(), so it is null before that point.
	 */
	private Context context;
	/**
	 * Parsed from shared preferences in loadDeviceSettings and read only by setVisibleMenuItems.
	 */
	private DeviceSettings deviceSettings;

	/**
	 * These fields are package-private, not private, because the updater runnables in this package
	 * reach these progress bars, message texts and icons through UploadAll.dialog.
	 */
	ProgressBar pbLeave, pbCashAdvance, pbRestDay, pbHoliday, pbOvertime, pbUnderTime, pbEmployeeLogs;
	TextView tvLeaveError, tvCashAdvanceError, tvHolidayError;
	TextView tvOverTimeError, tvRestDayError, tvUnderTimeError, tvEmployeeLogsError;

	/**
	 * These fields are private because the row labels and buttons are touched only inside this
	 * class, by setVisibleMenuItems, onPostExecute and the click listeners.
	 */
	private TextView tvLeave, tvCashAdvance, tvWorkOnHoliday, tvWorkOnRestDay, tvOvertime, tvUndertime, tvEmployeeLogs;
	ImageView ivLeave, ivRestDay, ivHoliday, ivOvertime, ivUnderTime, ivEmployeeLogs, ivCAshAdvance;
	private Button btnClose, btnRetry;

	public SyncAllDataDialog() {}

    /**
     * The arguments bundle is empty. The caller must also set a target fragment that is a
     * HomeFragment, because onDismiss casts getTargetFragment() to that type and calls it.
     */
    public static SyncAllDataDialog newInstance() {
        SyncAllDataDialog frag = new SyncAllDataDialog();
		Bundle args = new Bundle();
		frag.setArguments(args);
		return frag;
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fragment_upload_all, container, false);
    }
	
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Context and settings are loaded before any upload starts, because the task and
		// setVisibleMenuItems both depend on them.
		context = getContext();
		loadDeviceSettings(context);

		pbLeave = view.findViewById(R.id.pb_leave);
		pbRestDay = view.findViewById(R.id.pb_restday);
		pbHoliday = view.findViewById(R.id.pb_holiday);
		pbOvertime = view.findViewById(R.id.pb_overtime);
		pbUnderTime = view.findViewById(R.id.pb_undertime);
		pbEmployeeLogs = view.findViewById(R.id.pb_employee_logs);
		pbCashAdvance = view.findViewById(R.id.pbCashAdvance);

		tvLeaveError = view.findViewById(R.id.tv_leave_error);
		tvHolidayError = view.findViewById(R.id.tv_holiday_error);
		tvOverTimeError = view.findViewById(R.id.tv__overtime_error);
		tvRestDayError = view.findViewById(R.id.tv_rest_day_error);
		tvUnderTimeError = view.findViewById(R.id.tv_under_time_error);
		tvEmployeeLogsError = view.findViewById(R.id.tv_employees_logs_error);
		tvCashAdvanceError = view.findViewById(R.id.tvCashAdvanceError);

		tvCashAdvance = view.findViewById(R.id.tvCashAdvance);
		tvLeave = view.findViewById(R.id.tv_leave);
		tvOvertime = view.findViewById(R.id.tv_overtime);
		tvUndertime = view.findViewById(R.id.tv_under_time);
		tvWorkOnRestDay = view.findViewById(R.id.tv_rest_day);
		tvWorkOnHoliday = view.findViewById(R.id.tv_holiday);
		tvEmployeeLogs = view.findViewById(R.id.tv_employees_log);

		ivLeave = view.findViewById(R.id.iv_leave);
		ivRestDay = view.findViewById(R.id.iv_resday);
		ivHoliday = view.findViewById(R.id.iv_holiday);
		ivOvertime = view.findViewById(R.id.iv_overtime);
		ivUnderTime = view.findViewById(R.id.iv_undertime);
		ivEmployeeLogs = view.findViewById(R.id.iv_employee_logs);
		ivCAshAdvance = view.findViewById(R.id.ivCAshAdvance);

		btnClose = view.findViewById(R.id.btn_UploadAllClose);
		btnRetry = view.findViewById(R.id.btn_retry);

		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		// Retry starts a fresh UploadAll only when Utility.haveNetworkConnection passes. Each
		// click builds a new task and handler, since an AsyncTask instance can be executed only
		// once. Exceptions from the check or the start are logged, not shown.
		btnRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					Handler handler = new Handler();
					if (Utility.haveNetworkConnection(context, getFragmentManager())) {
						new UploadAll(context, handler).execute();
					}
				} catch (Exception e) {
					Debugger.logD("Exception onClick " + e);
				}
			}
		});

		// A Handler made with no arguments binds to the current thread's Looper, here the main
		// thread, so work posted to it may change views. The first upload starts as soon as the
		// view is ready, without any user action.
		Handler handler = new Handler();
		new UploadAll(context, handler).execute();
    }

	public void loadDeviceSettings(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// An empty default is used when the key is missing. setVisibleMenuItems needs a non-null
		// result, so DEVICE_SETTINGS must already be stored before this dialog opens.
		String json = prefs.getString("DEVICE_SETTINGS", "");
		deviceSettings = new Gson().fromJson(json, DeviceSettings.class);
	}

	@Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
		// The target is told through onFilterDone on every dismissal, whether by Close or
		// otherwise. A missing target throws NullPointerException, and a target of another type
		// throws ClassCastException.
		HomeFragment homeFragment = (HomeFragment) getTargetFragment();
		homeFragment.onFilterDone();
    }

	/**
	 * Background upload. The result is empty on success and non-empty on failure: a failure
	 * reported through UploadListener or an exception thrown out of the syncer.
	 */
	class UploadAll extends AsyncTask<String, Integer, String> {
		/**
		 * Becomes the task's result. onPostExecute treats only an empty string as success, so any
		 * write to this field before doInBackground returns marks the run as failed.
		 */
		String success = "";
		Context context;
		/**
		 * Created on the main thread by the dialog, so anything posted to it runs where views may
		 * be changed.
		 */
		Handler handler;
		// Owning dialog, used by the listener's UI runnables to reach the views
		final SyncAllDataDialog dialog = SyncAllDataDialog.this;

		public UploadAll(Context context, Handler handler) {
			this.context = context;
			this.handler = handler;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... strings) {
			try {
				// Runs on a worker thread, so no view is touched here. The listener is attached
				// before uploadAll, so it wraps this task for every callback during the run.
				TransactionSyncer transactionSyncer = new TransactionSyncer(context);
				transactionSyncer.setOnRequestListener(new UploadListener(this));
				transactionSyncer.uploadAll();
			} catch (Exception e) {
				// The exception text is followed directly by FAILED, with no separator. The value
				// only has to be non-empty for onPostExecute to take the failure path.
				success = "doInBackground Exception " + e;
				success += "FAILED";
				return success;
			}
			return success;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String success) {
			// Runs on the main thread, so views can be changed directly. On an empty result, retry
			// is hidden, a SUCCESS audit entry is saved and Home's last-upload date is stored; the
			// success message shows only while the dialog is still open.
			// Otherwise retry is shown and FAILED is logged.
			if (success.isEmpty()) {
				String title = "Success";
				String message = "Successfully uploaded records";
				String btnText = "";
				// getChildFragmentManager needs the fragment to be attached. After dismissal the
				// message dialog is skipped, but the audit entry and sync date below are still
				// saved.
				if (isAdded()) {
					Utility.setMessageDialog(title, message, btnText, getChildFragmentManager());
				}
				AuditLog.saveAuditLog(context, "UPLOAD ALL RECORDS", "UPLOAD", "SUCCESS", "NONE");
				// Stored only on the success path, so a failed run leaves the date of the last
				// successful upload in place.
				UserPreferences.setDateSyncAll(context, DateToString.dateTimeFormat2(new Date()));
				// INVISIBLE, unlike GONE, keeps the button's layout space.
				btnRetry.setVisibility(View.INVISIBLE);
			}else {
				AuditLog.saveAuditLog(context, "UPLOAD ALL RECORDS", "UPLOAD", "FAILED", "NONE");
				btnRetry.setVisibility(View.VISIBLE);
			}
			// Runs on both paths after the status views are set, and can change the visibility of
			// every row again.
			setVisibleMenuItems();
		}
	}

	/**
	 * Applies the device's visible menu items to the seven rows. For an enabled category, the
	 * label, progress bar, message text and icon are all set VISIBLE, whatever the updaters left.
	 * For a disabled category, all four are set GONE. Employee logs count as enabled when either
	 * time in or time out is enabled.
	 */
	private void setVisibleMenuItems() {
		if (deviceSettings.getVisibleMenuItems().isTimeIn() || deviceSettings.getVisibleMenuItems().isTimeOut()) {
			tvEmployeeLogs.setVisibility(View.VISIBLE);
			pbEmployeeLogs.setVisibility(View.VISIBLE);
			tvEmployeeLogsError.setVisibility(View.VISIBLE);
			ivEmployeeLogs.setVisibility(View.VISIBLE);
		} else {
			tvEmployeeLogs.setVisibility(View.GONE);
			pbEmployeeLogs.setVisibility(View.GONE);
			tvEmployeeLogsError.setVisibility(View.GONE);
			ivEmployeeLogs.setVisibility(View.GONE);
		}
		if (deviceSettings.getVisibleMenuItems().isLeave()) {
			tvLeave.setVisibility(View.VISIBLE);
			pbLeave.setVisibility(View.VISIBLE);
			tvLeaveError.setVisibility(View.VISIBLE);
			ivLeave.setVisibility(View.VISIBLE);
		} else {
			tvLeave.setVisibility(View.GONE);
			pbLeave.setVisibility(View.GONE);
			tvLeaveError.setVisibility(View.GONE);
			ivLeave.setVisibility(View.GONE);
		}
		if (deviceSettings.getVisibleMenuItems().isOvertime()) {
			tvOvertime.setVisibility(View.VISIBLE);
			pbOvertime.setVisibility(View.VISIBLE);
			tvOverTimeError.setVisibility(View.VISIBLE);
			ivOvertime.setVisibility(View.VISIBLE);
		} else {
			tvOvertime.setVisibility(View.GONE);
			pbOvertime.setVisibility(View.GONE);
			tvOverTimeError.setVisibility(View.GONE);
			ivOvertime.setVisibility(View.GONE);
		}
		if (deviceSettings.getVisibleMenuItems().isUnderTime()) {
			tvUndertime.setVisibility(View.VISIBLE);
			pbUnderTime.setVisibility(View.VISIBLE);
			tvUnderTimeError.setVisibility(View.VISIBLE);
			ivUnderTime.setVisibility(View.VISIBLE);
		} else {
			tvUndertime.setVisibility(View.GONE);
			pbUnderTime.setVisibility(View.GONE);
			tvUnderTimeError.setVisibility(View.GONE);
			ivUnderTime.setVisibility(View.GONE);
		}
		if (deviceSettings.getVisibleMenuItems().isWorkOnRestDay()) {
			tvWorkOnRestDay.setVisibility(View.VISIBLE);
			pbRestDay.setVisibility(View.VISIBLE);
			tvRestDayError.setVisibility(View.VISIBLE);
			ivRestDay.setVisibility(View.VISIBLE);
		} else {
			tvWorkOnRestDay.setVisibility(View.GONE);
			pbRestDay.setVisibility(View.GONE);
			tvRestDayError.setVisibility(View.GONE);
			ivRestDay.setVisibility(View.GONE);
		}
		if (deviceSettings.getVisibleMenuItems().isWorkOnHoliday()) {
			tvWorkOnHoliday.setVisibility(View.VISIBLE);
			pbHoliday.setVisibility(View.VISIBLE);
			tvHolidayError.setVisibility(View.VISIBLE);
			ivHoliday.setVisibility(View.VISIBLE);
		} else {
			tvWorkOnHoliday.setVisibility(View.GONE);
			pbHoliday.setVisibility(View.GONE);
			tvHolidayError.setVisibility(View.GONE);
			ivHoliday.setVisibility(View.GONE);
		}

		if (deviceSettings.getVisibleMenuItems().isCashAdvance()) {
			tvCashAdvance.setVisibility(View.VISIBLE);
			pbCashAdvance.setVisibility(View.VISIBLE);
			tvCashAdvanceError.setVisibility(View.VISIBLE);
			ivCAshAdvance.setVisibility(View.VISIBLE);
		} else {
			tvCashAdvance.setVisibility(View.GONE);
			pbCashAdvance.setVisibility(View.GONE);
			tvCashAdvanceError.setVisibility(View.GONE);
			ivCAshAdvance.setVisibility(View.GONE);
		}
	}

	@Override
    public void onResume() {
        // These window settings are applied again on every resume: a transparent background so
        // only the layout's own drawing shows, full screen width, content height, and centered.
        Window window = getDialog().getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

	/**
	 * Required by CompleteListener. It does nothing, so a completion callback sent here leaves the
	 * dialog unchanged.
	 */
	@Override
	public void onComplete(Object object) {

	}
}
