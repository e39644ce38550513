package com.daltetra.trmedit.data.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Stores both instants as epoch milliseconds. Getters return new Date copies, so callers cannot
 * change the stored times through them.
 */
public class Schedule implements Serializable, Comparable<Schedule> {

	private static final long serialVersionUID = -4164502019967154079L;

	/**
	 * Tiempo en milisegundos desde 1970
	 */
	private long departure;

	/**
	 * Tiempo en milisegundos desde 1970
	 */
	private long arrival;

	private String dateFormat = "dd/MM/yyyy - HH:mm";
	
	/**
	 * Constructor sin parametros
	 */
	public Schedule() {
		Date now = new Date();
		setDeparture(now);
		setArrival(now);
	}

	/**
	 * Constructor con fecha de ida y llegada
	 */
	public Schedule(Date departure, Date arrival) {
		setDeparture(departure);
		setArrival(arrival);
	}

	public Date getDeparture() {
		return new Date(departure);
	}
	
	public Long getLongDeparture() {
		return departure;
	}

	/**
	 * A null argument is replaced by the current time, so the field always holds a valid instant.
	 */
	public void setDeparture(Date departure) {
		if( departure==null ) {
			departure = new Date();
		}
		
		this.departure = departure.getTime();
	}

	public Date getArrival() {
		return new Date(arrival);
		
	}

	public void setArrival(Date arrival) {
		if( arrival == null) {
			arrival = new Date();
		}
		this.arrival = arrival.getTime();
	}

	public boolean arrivesAtSameDay() {
		return (getLengthInDays() == 0);
	}

	public long getDuration() {
		return arrival - departure;
	}

	/**
	 * Counts calendar days in the device's time zone. If arrival's day-of-year is lower, it is
	 * taken as next year, after the departure year's 365 or 366 days: departing day 366 and
	 * arriving day 1 gives 1 + 366 − 366 = 1. This is only meaningful for trips shorter than a year.
	 */
	public int getLengthInDays() {

		Calendar cal = Calendar.getInstance();

		cal.setTimeInMillis(departure);
		int departureDayOfYear = cal.get(Calendar.DAY_OF_YEAR);
		int lengthOfYear = cal.getActualMaximum(Calendar.DAY_OF_YEAR);

		cal.setTimeInMillis(arrival);
		int arrivalDayOfYear = cal.get(Calendar.DAY_OF_YEAR);

		if (arrivalDayOfYear < departureDayOfYear) {
			arrivalDayOfYear += lengthOfYear;
		}

		return arrivalDayOfYear - departureDayOfYear;
	}
	
	public boolean hasExpired() {
		return new Date().getTime()>departure;
	}
	
	public String getDepartureStringDate(){
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		return sdf.format(departure);
	}
	
	public String getArrivalStringDate(){
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		return sdf.format(arrival);
	}
	
	/**
	 * Bounds are inclusive, so a schedule that arrives exactly when the other departs still counts
	 * as overlapping.
	 */
	public boolean overlaps(Schedule s) {
		if (s == null) {
			return false;
		}
		return !(getDeparture().after(s.getArrival())
				|| getArrival().before(s.getDeparture()));
	}

	@Override
	public boolean equals(Object o) {

		if (o == null) {
			return false;
		}

		if (o instanceof Schedule) {
			Schedule s = (Schedule) o;
			// Equality uses whole minutes of departure only; arrival is ignored. So compareTo may
			// be nonzero for equal schedules.
			long departureDiff = Math.abs(getDeparture().getTime() / 60000 //valor en minutos
					- s.getDeparture().getTime() / 60000);
			
			return (departureDiff == 0);
		} else {
			return false;
		}

	}

	@Override
	public int hashCode() {
		long minutes = departure / 60000; //valor en minutos
		return (int) (minutes ^ (minutes >>> 32));
	}

	@Override
	public int compareTo(Schedule another) {
		// The difference is in minutes, cast to int. Ties on departure are broken by arrival
		// minutes.
		int timeDiff = (int) ((getDeparture().getTime() / 60000) - (another.getDeparture().getTime() / 60000));
		if (timeDiff == 0) {
			timeDiff = (int) ((getArrival().getTime() / 60000) - (another.getArrival().getTime() / 60000));
		}
		return timeDiff;
	}

}
