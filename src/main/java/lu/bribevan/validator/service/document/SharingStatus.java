package lu.bribevan.validator.service.document;

import java.util.Date;
import java.util.Locale;

import lu.bribevan.validator.lang.util.ObjectConverter;
import lu.bribevan.validator.log.CNSLog;

public final class SharingStatus {
	/**
	 * The sharing status event describes the current life-cycle of a shared
	 * item.
	 * <ul>
	 * <li /><code>PENDING</code> (initial state for own objects)
	 * <li /><code>SENT</code> (object was transmitted)
	 * <li /><code>TRANSMITTED</code> (object was transmitted, as the service names it)
	 * <li /><code>RECEIVED</code> (object was received by someone else)
	 * <li /><code>REIMBURSED</code> (object was reimbursed)
	 * <li /><code>UNKNOWN</code> (fallback for unrecognized values)
	 * </ul>
	 *
	 */
	public enum SharingStatusEvent {
		/**
		 * sharing has not yet been initiated
		 */
		PENDING,

		/**
		 * sharing of the object has been initiated
		 */
		SENT,

		/**
		 * the object has been transmitted
		 */
		TRANSMITTED,

		/**
		 * sharing of the object has been received
		 */
		RECEIVED,

		/**
		 * reimbursement
		 */
		REIMBURSED,

		/**
		 * fallback
		 */
		UNKNOWN;

		/**
		 * Method which tells whether the object has been transmitted yet.
		 *
		 * @return <code>true</code> if sent to someone else, otherwise <code>false</code>
		 */
		public boolean isTransmitted() {
			// UNKNOWN counts as not transmitted, so a value the converter could not parse never
			// reports a transmission.
			return this != PENDING && this != UNKNOWN;
		}
	}

	/**
	 * Converts in both directions between String and SharingStatusEvent. String to String, and any
	 * other pair of types, is rejected.
	 */
	static final class SharingStatusEventConverter implements ObjectConverter {
		@Override
		public boolean canConvert(Class<?> sourceType, Class<?> targetType) {
			return (String.class.equals(sourceType) || String.class.equals(targetType))
					&& (SharingStatusEvent.class.equals(sourceType) || SharingStatusEvent.class.equals(targetType));
		}

		@Override
		public Object convert(Object value, Class<?> targetType) throws ClassCastException {
			// value must not be null, since getClass() is called before any check.
			if (!canConvert(value.getClass(), targetType)) {
				throw new ClassCastException();
			}
			// Enum to String yields the constant name, e.g. SENT becomes "SENT".
			if (String.class.equals(targetType)) {
				return value.toString();
			}
			try {
				// Matching ignores case, so "sent" gives SENT. Any unknown name is logged as a
				// warning and becomes UNKNOWN instead of failing.
				return SharingStatusEvent.valueOf(value.toString().toUpperCase(Locale.ROOT));
			} catch (Exception e) {
				CNSLog.w(e);
				return SharingStatusEvent.UNKNOWN;
			}
		}
	}

	/**
	 * Timestamp of status update
	 */
	Date date;

	/**
	 * For objects created by you, this value indicates whether the life-cycle
	 * of the object is completed or not.
	 */
	Boolean finalStatus;

	/**
	 * specifies the sharing status event
	 */
	SharingStatusEvent sharingEvent;

	/**
	 * @return - the timestamp of the status update
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * @return - the sharing status event
	 */
	public SharingStatusEvent getSharingEvent() {
		return sharingEvent;
	}

	/**
	 * @return - whether the life-cycle of the object is completed
	 */
	public Boolean getFinalStatus() {
		// Boxed Boolean, so this returns null when no value was assigned.
		return finalStatus;
	}
}
