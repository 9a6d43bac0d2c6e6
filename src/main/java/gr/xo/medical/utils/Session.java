package gr.xo.medical.utils;

import java.util.Calendar;
import java.util.Date;

public class Session {
	private Date mTimeStamp;
	private final int SESSION_DURATION = 30; // in minutes
	
	/**
	 * Creates a session with default settings
	 */
	public Session() {
		super();
		mTimeStamp = new Date();
	}
	
	/**
	 * Check if the session was previously started
	 * and if yes extend it.
	 * 
	 * @return true if the session was extended and false
	 * if it had expired and is started again. 
	 */
	public boolean extend() {
		boolean isExtended;
		Calendar calendar = Calendar.getInstance();
		Date now = calendar.getTime();
		calendar.add(Calendar.MINUTE, -SESSION_DURATION);
		// A timestamp 29 minutes old extends the session, and one 31 minutes old does not. The
		// boundary counts as extended, and the timestamp resets to now either way.
		if (mTimeStamp.compareTo(calendar.getTime()) >= 0) {
			mTimeStamp = now;
			isExtended = true;
		} else {
			mTimeStamp = now;
			isExtended = false;
		}
		
		return isExtended;
	}
}
