/*
 * Lets the user choose a start date, an end date and a stepping interval within a layer's
 * available date range, then returns the list of dates between them. onCreate unwraps the
 * LayerItem from the "LAYERITEM" extra and parses its layerData start and end dates as yyyy-MM-dd.
 * It shows the saved or default range and limits the interval buttons by layerData.dateInterval.
 * Tapping a date opens a DatePickerDialog bounded to that range; dateBeingChanged records which
 * field the pick goes to, and updateDates stores it. OK returns the stepped dates with the updated
 * layer item, while Cancel returns only the layer name and a flag.
 */
package tordetor.com.earthplus;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.parceler.Parcels;

public class AnimationDateDialog extends Activity implements View.OnClickListener {

	/**
	 * Arrives wrapped by Parceler in the extras, and on OK is wrapped again with the chosen range
	 * stored in it.
	 */
	private LayerItem layerItem;
	/**
	 * The user's chosen range; null means no choice yet, and OK then falls back to the layer's
	 * full range.
	 */
	private Date currentStartValue;
	private Date currentEndValue;
	/**
	 * The earliest and latest dates the layer offers, parsed in onCreate; they bound the picker
	 * and serve as defaults.
	 */
	private Date startDateValue;
	private Date endDateValue;
	/**
	 * View id of the date field whose picker is open, so updateDates knows which value to set;
	 * while it is still 0, updateDates changes nothing.
	 */
	private int dateBeingChanged;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.animation_date_dialog);
		findViewById(R.id.ok).setOnClickListener(this);
		View cancel = findViewById(R.id.cancel);
		TextView startDate = findViewById(R.id.startdatevalue);
		TextView endDate = findViewById(R.id.stopdatevalue);
		RadioGroup radioGroup = findViewById(R.id.radioGroup);
		cancel.setOnClickListener(this);

		startDate.setOnClickListener(this);
		endDate.setOnClickListener(this);
        endDate.setBackgroundResource(R.drawable.textview_focus_border);
        startDate.setBackgroundResource(R.drawable.textview_focus_border);
        startDate.requestFocus();

		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			layerItem = Parcels.unwrap(extra.getParcelable("LAYERITEM"));

			if (layerItem == null) {
				return;
			}
			currentStartValue = layerItem.currentStartDateSetting;
			currentEndValue = layerItem.currentEndDateSetting;
			LayerData layerData = layerItem.layerData;

			// Locale.US keeps parsing of the fixed yyyy-MM-dd pattern independent of the device
			// locale; display below uses the device's short date format instead.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			try {
				startDateValue = sdf.parse(layerData.startDate);
				endDateValue = sdf.parse(layerData.endDate);

				if (currentStartValue != null) {
					startDate.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(currentStartValue));
				} else {
					startDate.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(startDateValue));
				}
				if (currentEndValue != null) {
					endDate.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(currentEndValue));
				} else {
					endDate.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(endDateValue));
				}

				// 'D' leaves all three intervals enabled, 'M' disables day, and any other value
				// disables day and month and forces year.
				char interval = layerData.dateInterval;
				switch (interval) {
				case 'D':
					radioGroup.check(R.id.dayinterval);
					break;
				case 'M':
					radioGroup.check(R.id.monthinterval);
					findViewById(R.id.dayinterval).setEnabled(false);
					break;
				default:
					findViewById(R.id.dayinterval).setEnabled(false);
					findViewById(R.id.monthinterval).setEnabled(false);
					radioGroup.check(R.id.yearinterval);
					break;
				}

			} catch (Exception e) {
				// Without a readable date range there is nothing to pick from, so the dialog ends
				// as Cancel ends it.
				onClick(cancel);
				return;
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.startdatevalue || id == R.id.stopdatevalue) {
			// Starts at the current time, which becomes the picker's maximum when there is no end
			// date, before being moved to the date being edited.
			Calendar calendar = Calendar.getInstance();
			DatePickerDialog.OnDateSetListener onDateSetListener = (view, year, monthOfYear, dayOfMonth) -> {
                // monthOfYear is zero-based, matching Calendar.MONTH, and the calendar is set to
                // the start of the picked day.
                Calendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                updateDates(cal);
            };

			DatePickerDialog datePickerDialog = new DatePickerDialog(this, onDateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            if (startDateValue != null) {
                datePickerDialog.getDatePicker().setMinDate(startDateValue.getTime());
            }
            if (endDateValue != null) {
                datePickerDialog.getDatePicker().setMaxDate(endDateValue.getTime());
            }
            else {
                datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
            }

			// The dialog was built showing today; the calendar is reset to the field's current or
			// default value and applied through updateDate before show.
			if (id == R.id.startdatevalue) {
				dateBeingChanged = R.id.startdatevalue;
                if (currentStartValue != null) {
                    calendar.setTimeInMillis(currentStartValue.getTime());
                } else {
                    calendar.setTimeInMillis(startDateValue.getTime());
                }
            } else {
				dateBeingChanged = R.id.stopdatevalue;
                if (currentEndValue != null) {
                    calendar.setTimeInMillis(currentEndValue.getTime());
                } else {
                    calendar.setTimeInMillis(endDateValue.getTime());
                }
            }
            datePickerDialog.getDatePicker().updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
		} else if (id == R.id.cancel) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("LAYERNAME", layerItem.displayName);
			// DATECHANGE is true only when both a start and an end value are set.
			returnIntent.putExtra("DATECHANGE", (currentStartValue != null && currentEndValue != null));
			setResult(RESULT_CANCELED, returnIntent);
			finish();
		} else if (id == R.id.ok) {
			// An end the user never picked defaults to the layer's full range.
			if (currentStartValue == null) {
				currentStartValue = startDateValue;
			}
			if (currentEndValue == null) {
				currentEndValue = endDateValue;
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            ArrayList<String> dates = new ArrayList<>();
            Intent returnIntent = new Intent();
            RadioGroup radioGroup = findViewById(R.id.radioGroup);
            int checkedId = radioGroup.getCheckedRadioButtonId();

            // The walk starts at the end date; a day or month button picks that field, and any
            // other state steps by year.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currentEndValue);
            int calendarIncrement;
            if (checkedId == R.id.dayinterval) {
                calendarIncrement = Calendar.DAY_OF_MONTH;
            } else if (checkedId == R.id.monthinterval) {
                calendarIncrement = Calendar.MONTH;
            } else {
                calendarIncrement = Calendar.YEAR;
            }
            // Step back from the end date to the start date, oldest date first
            Date savedDate = calendar.getTime();
            // Each pass prepends, so the list ends oldest first, and the do-while always includes
            // the end date. Example: start 2020-01-15, end 2020-04-01, monthly gives 04-01, 03-01,
            // 02-01; 01-01 is before the start, so the result is [2020-02-01, 2020-03-01,
            // 2020-04-01].
            do {
                dates.add(0, sdf.format(savedDate));
                calendar.add(calendarIncrement, -1);
                savedDate = calendar.getTime();
            } while (!savedDate.before(currentStartValue));
            Bundle extras = new Bundle();
            extras.putStringArrayList("DATES", dates);
            // Stored back so the next opening of this dialog shows the same range.
            layerItem.currentStartDateSetting = currentStartValue;
            layerItem.currentEndDateSetting = currentEndValue;
            extras.putParcelable("LAYERITEM", Parcels.wrap(layerItem));

            returnIntent.putExtras(extras);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
	}

	/**
	 * A Calendar in the "DATE" extra of a successful result is applied exactly like a pick from
	 * the date picker.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
		super.onActivityResult(requestCode, resultCode, returnIntent);
		if (resultCode == RESULT_OK && returnIntent != null) {
			Calendar calendar = (Calendar) returnIntent.getSerializableExtra("DATE");
			updateDates(calendar);

		}
	}

	/**
	 * Only the field recorded in dateBeingChanged gets the new date and its text is refreshed; any
	 * other id is ignored.
	 */
	private void updateDates(Calendar cal) {
        if (dateBeingChanged == R.id.startdatevalue) {
            currentStartValue = cal.getTime();
            TextView startDate = findViewById(R.id.startdatevalue);
            startDate.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(currentStartValue));
        } else if (dateBeingChanged == R.id.stopdatevalue) {
            currentEndValue = cal.getTime();
            TextView endDate = findViewById(R.id.stopdatevalue);
            endDate.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(currentEndValue));
        }
	}
}
