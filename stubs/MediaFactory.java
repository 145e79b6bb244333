/**
 * Stand-in for the billing SDK, which cannot be had here. It never charges anybody: execute()
 * answers unpaid, and only a test's own call to setPaid makes it answer paid.
 */
public class MediaFactory {
	private static boolean paid;

	public static MediaFactory create() {
		return new MediaFactory();
	}

	public void init(String partnerId, String partnerKey) {
	}

	public boolean execute() {
		return paid;
	}

	// For tests only.
	public static void setPaid(boolean answer) {
		paid = answer;
	}
}
