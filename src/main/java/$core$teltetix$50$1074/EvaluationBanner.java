/*
 * Shows an evaluation notice when a license check does not pass. showBanner builds a key with
 * fillKey, passes it with the caller's argument to checkLicense, and treats any nonzero result or
 * any exception as a failure. On failure it prints a framed notice and then blocks for three
 * seconds.
 */
package $core$teltetix$50$1074;

import teltetix.xxl;

public class EvaluationBanner extends LicenseBase {

	/**
	 * Writes sixteen zero bytes from index 0, then hands the array to unscramble with two fixed
	 * byte arguments; an array shorter than sixteen bytes makes these writes throw.
	 */
	public static void fillKey(byte[] key) {
		int idx = 0;
		key[idx++] = 0x00;
		key[idx++] = 0x00;
		key[idx++] = 0x00;
		key[idx++] = 0x00;
		key[idx++] = 0x00;
		key[idx++] = 0x00;
		key[idx++] = 0x00;
		key[idx++] = 0x00;
		key[idx++] = 0x00;
		key[idx++] = 0x00;
		key[idx++] = 0x00;
		key[idx++] = 0x00;
		key[idx++] = 0x00;
		key[idx++] = 0x00;
		key[idx++] = 0x00;
		key[idx++] = 0x00;
		unscramble(key, (byte) 74, (byte) 86);
	}

	public static void showBanner(int productsArg) {
		// Stays -1 when fillKey or checkLicense throws before returning, so the marker below is
		// then computed from -1.
		int status = -1;
		try {
			byte[] key = new byte[17];
			fillKey(key);
			status = checkLicense(xxl.a(), key, productsArg);
			// A nonzero status is turned into an exception so that both failure paths share one
			// catch block.
			if (0 != status) {
				throw new Exception();
			}
		} catch (Exception e) {
			System.out.println("\007\n");

			String out = "";
			out += "\n***************************************************************************";
			out += "\nThis application uses an evaluation version of IP*Works! V5 Java Edition.";
			out += "\nYou may use it for development purposes as specified in the Licensing";
			out += "\nAgreement.  A deployment license is required for distributing any";
			out += "\napplications that use these components. For more information, please";
			out += "\nvisit www.vendor.example.  Thank you for using our tools!";
			// Appends one character whose code is 0x41 plus the status, so the banner shows which
			// check result triggered it; for example, status 2 gives code 0x43.
			out += "   [" + new String(new byte[] { (byte) (0x41 + (status)) }) + "]";
			out += "\n***************************************************************************";
			out += "\n";

			System.out.println(out);
			System.err.println(out);
			System.out.println("\007\n");
			System.out.println("The application will continue after a brief delay...");
			System.out.println(out);

			// Delays the caller for three seconds before it returns; an interrupted sleep is
			// ignored.
			try {
				Thread.sleep(3000);
			} catch (Exception ex) {
			}
		}
	}
}
