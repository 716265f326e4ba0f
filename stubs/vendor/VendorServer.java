/*
 * Stand-in for the maker's servers (activation, code registration, upgrade check), which the app's
 * native library reached over the network. It reaches no network: every activation and every
 * registration code is refused, and no upgrade is ever found.
 */
package vendor;

public final class VendorServer {

	private VendorServer() {
	}

	/** Activation of a device with a code: always refused (0 = not activated). */
	public static int activate(String code) {
		return 0;
	}

	/** Registration of a code: always refused (0 = rejected). */
	public static int register(String code) {
		return 0;
	}

	/** Upgrade check for a version on a channel: never finds one (null = no upgrade). */
	public static String findUpgrade(String version, int channel) {
		return null;
	}
}
