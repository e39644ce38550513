/*
 * Marks a calendar day with whether its route has seats free, defaulting to available. It is a
 * Date, and equals compares only day, month and year in the device time zone, against another Date
 * or a date4j DateTime, ignoring time of day and the seat flag.
 */
package com.daltetra.trmedit.data.model;

import hirondelle.date4j.DateTime;

import java.util.Calendar;
import java.util.Date;

/**
 * Utilizada para saber si un route tiene asientos disponibles o no en la fecha correspondiente
 * 
 */
public class RouteDate extends Date {

  private static final long serialVersionUID = -3746913165776501630L;

  private boolean availableSeats;

  public RouteDate(int annio, int mes, int dia) {
    super();
    availableSeats = true;
    Calendar cal = Calendar.getInstance();
    // Month is zero-based as Calendar expects, and the time of day stays the current one since
    // only year, month and day are set.
    cal.set(annio, mes, dia);
    setTime(cal.getTime().getTime());
  }

  public RouteDate(Date date) {
    super();
    availableSeats = true;
    setTime(date.getTime());
  }

  public boolean hasAvailableSeats() {
    return availableSeats;
  }

  public void setAvailableSeats(boolean availableSeats) {
    this.availableSeats = availableSeats;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof DateTime) {
      DateTime dt = (DateTime) o;
      Calendar cal = Calendar.getInstance();
      cal.setTime(this);

      // DateTime months run 1 to 12, hence the +1 on the zero-based Calendar month.
      return ((cal.get(Calendar.DAY_OF_MONTH) == dt.getDay())
          && ((cal.get(Calendar.MONTH) + 1) == dt.getMonth()) && (cal.get(Calendar.YEAR) == dt
            .getYear()));
    } else if (o instanceof Date) {
      Date d = (Date) o;
      Calendar cal1 = Calendar.getInstance();
      cal1.setTime(this);
      Calendar cal2 = Calendar.getInstance();
      cal2.setTime(d);

      return ((cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH))
          && (cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)) && (cal1.get(Calendar.YEAR) == cal2
            .get(Calendar.YEAR)));
    } else {
      return super.equals(o);
    }
  }

}
