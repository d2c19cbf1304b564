package fm.liveswitch;

public class DateExtensions {
	/**
	 * A Date is an instant, so the current one is the same in UTC as anywhere.
	 */
	public static java.util.Date getUtcNow() {
		return new java.util.Date();
	}
}
