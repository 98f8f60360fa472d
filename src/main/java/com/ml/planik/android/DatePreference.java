/*
 * A preference that holds a single date, shows it as yyyy-MM-dd in its summary and edits it in a
 * DatePicker dialog. The dialog view is created first and then filled with the stored date. A
 * positive close builds a new date from the picker and keeps it only if the change listener
 * accepts it.
 */
package com.ml.planik.android;

import android.content.Context;
import android.preference.DialogPreference;
import android.view.View;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatePreference extends DialogPreference {
  /**
   * Defaults to the moment of construction. setDate changes this object in place, whereas a
   * confirmed dialog replaces it.
   */
  private Date date = new Date();
  private DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
  private DatePicker picker = null;

  public DatePreference(Context ctxt) {
    super(ctxt, null);
  }

  public long getDate() {
    return (date.getTime());
  }

  public void setDate(long date) {
    this.date.setTime(date);
  }

  @Override
  public CharSequence getSummary() {
    return (format.format(date));
  }

  @Override
  protected void onBindDialogView(View v) {
    super.onBindDialogView(v);
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    // Calendar months are zero-based, like DatePicker's, so the month passes through unchanged.
    picker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
  }

  @Override
  protected View onCreateDialogView() {
    picker = new DatePicker(getContext());
    return (picker);
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    if (positiveResult) {
      Calendar cal = Calendar.getInstance();
      // clear() zeroes every field first, so the stored date is midnight local time of the picked
      // day and does not keep the current time of day.
      cal.clear();
      cal.set(Calendar.YEAR, picker.getYear());
      cal.set(Calendar.MONTH, picker.getMonth());
      cal.set(Calendar.DAY_OF_MONTH, picker.getDayOfMonth());
      Date newDate = cal.getTime();
      // If the listener returns false, date stays unchanged and notifyChanged is skipped.
      if (callChangeListener(newDate)) {
        date = newDate;
        notifyChanged();
      }
    }
  }
}
