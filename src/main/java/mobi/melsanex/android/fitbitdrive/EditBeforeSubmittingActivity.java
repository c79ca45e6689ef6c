/*
 * Lets the user adjust the start and end of an activity before it is posted. The start time and
 * duration arrive as long extras on the launching intent, and resetDates turns them into two
 * Calendars. updateFields redraws the four text views from those Calendars and binds their click
 * listeners. Each picker dialog changes its Calendar in place and calls updateFields when
 * dismissed, which also pulls the start back if it has passed the end. Submit forwards all
 * original extras plus the edited start and duration to PostActivityService and closes the screen.
 */
package mobi.melsanex.android.fitbitdrive;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class EditBeforeSubmittingActivity extends Activity {
	/**
	 * The editable state: the picker dialogs change these objects in place, and resetDates
	 * replaces them with fresh instances built from the intent.
	 */
	Calendar startDate;
	Calendar endDate;

	TextView startDateView;
	TextView endDateView;
	TextView startTimeView;
	TextView endTimeView;

	Button submit;
	ImageButton reset;

	DateFormat dateFormat;
	DateFormat timeFormat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_before_submit_activity);

		startDateView = (TextView) findViewById(R.id.startDateButton);
		endDateView = (TextView) findViewById(R.id.endDateButton);
		startTimeView = (TextView) findViewById(R.id.startTimeButton);
		endTimeView = (TextView) findViewById(R.id.endTimeButton);
		submit = (Button) findViewById(R.id.submitButton);
		reset = (ImageButton) findViewById(R.id.resetButton);

		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent postIntent = new Intent(EditBeforeSubmittingActivity.this, PostActivityService.class);
				//Pass through original extras.
				postIntent.putExtras(getIntent());
				// updateFields runs after every edit and clamps start to end, so the duration here
				// is never negative; e.g. start 10:00 and end 10:45 give 2,700,000 ms.
				long startMillis = startDate.getTimeInMillis();
				long endMillis = endDate.getTimeInMillis();
				// These keys match the extras copied above, so they overwrite the original start
				// and duration.
				postIntent.putExtra("startTime", startMillis);
				postIntent.putExtra("duration", endMillis - startMillis);
				startService(postIntent);
				finish();
			}
		});

		reset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetDates();
			}
		});

		// Both formats follow the device locale, and the time format also follows the user's
		// 12/24-hour setting.
		dateFormat = android.text.format.DateFormat.getDateFormat(this);
		timeFormat = android.text.format.DateFormat.getTimeFormat(this);

		// This must come after the views and formats are assigned, because updateFields uses all
		// of them.
		resetDates();
	}

	private void resetDates() {
		// A missing extra reads as 0, so with neither extra present both Calendars land on the
		// epoch; with startTime 1,000,000 and duration 600,000 the end becomes 1,600,000 ms.
		long startTimeMillis = getIntent().getLongExtra("startTime", 0);
		startDate = Calendar.getInstance();
		startDate.setTime(new Date(startTimeMillis));
		endDate = Calendar.getInstance();
		endDate.setTime(new Date(getIntent().getLongExtra("duration", 0) + startTimeMillis));
		updateFields();
	}

	private void updateFields() {
		// If the end is moved before the start, the start is pulled back to it, e.g. start 10:00
		// and end set to 09:00 leaves both at 09:00, a zero duration.
		if (endDate.getTime().before(startDate.getTime())) {
			startDate.setTime(endDate.getTime());
		}

		startDateView.setText(dateFormat.format(startDate.getTime()));
		startTimeView.setText(timeFormat.format(startDate.getTime()));
		endDateView.setText(dateFormat.format(endDate.getTime()));
		endTimeView.setText(timeFormat.format(endDate.getTime()));

		// The listeners are bound again on every redraw, and each click builds a new dialog around
		// the current Calendar. Dismissal, whether the value was set or not, triggers another
		// redraw.
		startTimeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CustomTimePickerDialog customTimePickerDialog = new CustomTimePickerDialog(EditBeforeSubmittingActivity.this, startDate);
				customTimePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						updateFields();
					}
				});
				customTimePickerDialog.show();
			}
		});

		endTimeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CustomTimePickerDialog customTimePickerDialog = new CustomTimePickerDialog(EditBeforeSubmittingActivity.this, endDate);
				customTimePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						updateFields();
					}
				});
				customTimePickerDialog.show();
			}
		});

		startDateView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CustomDatePickerDialog customDatePickerDialog = new CustomDatePickerDialog(EditBeforeSubmittingActivity.this, startDate);
				customDatePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						updateFields();
					}
				});
				customDatePickerDialog.show();
			}
		});

		endDateView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CustomDatePickerDialog customDatePickerDialog = new CustomDatePickerDialog(EditBeforeSubmittingActivity.this, endDate);
				customDatePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						updateFields();
					}
				});
				customDatePickerDialog.show();
			}
		});
	}

	//Don't allow the back button.
	@Override
	public void onBackPressed() {
		//Do nothing
	}

	/**
	 * Shows a 12-hour time picker seeded from the given Calendar and writes the chosen hour and
	 * minute back into that same object, leaving its date and seconds as they were.
	 */
	private static class CustomTimePickerDialog extends TimePickerDialog {

		public CustomTimePickerDialog(Context context, final Calendar calendarObject) {
			super(context, new OnTimeSetListener() {

				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					calendarObject.set(Calendar.HOUR_OF_DAY, hourOfDay);
					calendarObject.set(Calendar.MINUTE, minute);
				}
			}, calendarObject.get(Calendar.HOUR_OF_DAY) // hourOfDay
					, calendarObject.get(Calendar.MINUTE)   // minute
					, false) // is24HourView
			;
		}
	}

	/**
	 * Writes the chosen year, month and day into the given Calendar, leaving its time of day
	 * untouched; the month is zero-based on both sides, so it passes through unchanged.
	 */
	private static class CustomDatePickerDialog extends DatePickerDialog {

		public CustomDatePickerDialog(Context context, final Calendar calendarObject) {
			super(context, new OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					calendarObject.set(Calendar.YEAR, year);
					calendarObject.set(Calendar.MONTH, monthOfYear);
					calendarObject.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				}
			}, calendarObject.get(Calendar.YEAR) // year
					, calendarObject.get(Calendar.MONTH)   // monthOfYear
					, calendarObject.get(Calendar.DAY_OF_MONTH)) // dayOfMonth
			;
		}
	}

}
