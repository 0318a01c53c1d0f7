/*
 * Three reception states with conversions to and from lowercase strings, where UNDEFINED is the
 * fallback in both directions.
 */
package rensafen.device.common;

public enum ReceptionStatus {
	UNDEFINED,
	READY,
	BUSY;

	public static String toString(ReceptionStatus value) {
		String status = "undefined";
		switch (value) {
			case READY:
				status = "ready";
				break;
			case BUSY:
				status = "busy";
				break;
		}
		return status;
	}

	/**
	 * Matching ignores case; any other text gives UNDEFINED, and a null argument throws
	 * NullPointerException.
	 */
	public static ReceptionStatus toType(String value) {
		ReceptionStatus status = UNDEFINED;
		if (value.equalsIgnoreCase("ready")) {
			status = READY;
		}
		else if (value.equalsIgnoreCase("busy")) {
			status = BUSY;
		}
		return status;
	}
}
