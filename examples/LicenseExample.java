import java.util.Collections;

import com.pelrerio.licensing.DefaultLicenseHandler;
import com.pelrerio.licensing.HMILicense;

/**
 * A module's part in the licence library: checks the licence file, runs the evaluation
 * period when it is refused and verifies the usage restrictions.
 * 
 * Arguments: licence folder (ending in a separator), evaluation minutes, users, host IP
 */
public class LicenseExample {

	/**
	 * Ends the module when the evaluation period is expired.
	 */
	static class ModuleHandler extends DefaultLicenseHandler {

		@Override
		public void licenseExpired() {
			// main holds this same lock for its whole check, so an expiry that fires during the
			// check waits until main leaves its block before the JVM exits.
			synchronized (LicenseExample.class) {
				System.out.println("Evaluation expired: the module ends");
				System.exit(0);
			}
		}
	}

	/**
	 * Runs the module's licence check.
	 * 
	 * @param args licence folder, evaluation minutes, users, host IP
	 */
	public static void main(final String[] args) {
		final HMILicense license = HMILicense.getInstance();
		synchronized (LicenseExample.class) {
			license.setModuleName("Example module");
			// args needs four entries and args[1] and args[2] must be integers; otherwise an
			// exception ends main before any check.
			license.setEvalutionMinutes(Integer.parseInt(args[1]));
			license.addShutDownListener(new ModuleHandler());
			// A refused check only prints the notice: the module keeps running while the
			// evaluation period counts down.
			if(license.generalLicenceCheck(args[0]) == false) {
				license.printInvalidLicense();
			}
			license.setCheckUserCount(true);
			license.setUserCount(5);
			license.setActualUserCount(Integer.parseInt(args[2]));
			license.setCheckIP(true);
			// Only the loopback address is listed, so args[3] decides whether the IP check passes.
			license.setAllowedIPs(Collections.singletonList("127.0.0.1"));
			license.setActualIP(args[3]);
			System.out.println("verifyLicense: " + license.verifyLicense());
		}
		// The evaluation timer keeps the JVM alive: the module ends here.
		System.exit(0);
	}
}
