package $core$teltetix$50$1074;

/**
 * Stand-in for the licence checks: the evaluation edition. No licence is installed and none can
 * be made here, so every check refuses and the components run in evaluation mode.
 */
public class LicenseBase {

	/** No decoder is part of this edition: the key is left as it is. */
	public static void unscramble(byte[] key, byte a, byte b) {
	}

	/** Always refuses: returns 1 (0 would mean a valid licence). */
	public static int checkLicense(byte[] licence, byte[] key, int products) {
		return 1;
	}
}
