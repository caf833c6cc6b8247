package com.pelrerio.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of the licence check, the evaluation period, the usage restrictions and the notice.
 * 
 * HMILicense is one instance per JVM and only its first refused check schedules the
 * evaluation timer, so one listener is registered before any check.
 */
public class HMILicenseTest {

	/**Events that reached the listener*/
	private static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/**Counted down when the evaluation period is expired*/
	private static final CountDownLatch expired = new CountDownLatch(1);

	/**Folder for the licence files*/
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**Instance under test*/
	private final HMILicense license = HMILicense.getInstance();

	/**
	 * Registers the listener that records each event.
	 */
	@BeforeClass
	public static void registerListener() {
		// Registered once for the class, because the listener stays on the JVM-wide instance and a
		// registration per test would repeat every event.
		HMILicense.getInstance().addShutDownListener(new IShutDownListener() {
			@Override
			public void shutDownModule() {
				events.add("shutDownModule");
			}

			@Override
			public void licenseExpired() {
				events.add("licenseExpired");
				// Lets the expiry test wait for the timer thread. The latch stays at zero, so a
				// timer started by an earlier test still counts.
				expired.countDown();
			}

			@Override
			public void userCountReached() {
				events.add("userCountReached");
			}

			@Override
			public void ipCountReached() {
				events.add("ipCountReached");
			}

			@Override
			public void ipDenied() {
				events.add("ipDenied");
			}
		});
	}

	/**
	 * The evaluation period of 0 minutes, whichever test makes the first check.
	 */
	@Before
	public void setUp() {
		// Test order is not fixed, so every test sets 0 before it can make the first refused
		// check.
		license.setEvalutionMinutes(0);
		// licenseExpired may still arrive after this clear from the running timer.
		events.clear();
	}

	/**
	 * Writes the licence file into the temporary folder.
	 * 
	 * @param lines Lines of the licence file
	 * @return Path of the folder, ending in a separator
	 * @throws IOException if the file can't be written
	 */
	private String writeLicense(final String... lines) throws IOException {
		// Uses the instance's own file name, so the file is where the check looks.
		Files.write(new File(folder.getRoot(), license.getLicenseFileName()).toPath(),
				String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
		return folder.getRoot().getPath() + File.separator;
	}

	/**
	 * MD5 of the lines, as the CHECKSUM: line holds it.
	 * 
	 * @param lines Lines above the CHECKSUM: line
	 * @return MD5 in 32 hexadecimal digits
	 * @throws Exception if MD5 is not available
	 */
	private static String md5(final String... lines) throws Exception {
		// Lines are joined with "\n" and no trailing newline, exactly as writeLicense writes them.
		// For example, ("TYPE: PROFESSIONAL") hashes only that line.
		final byte[] digest = MessageDigest.getInstance("MD5").digest(String.join("\n", lines).getBytes());
		// %032x keeps leading zeros that BigInteger drops: a digest starting 0x0a gives "0a…", not
		// "a…".
		return String.format("%032x", new BigInteger(1, digest));
	}

	/**
	 * A missing or wrong licence file is refused.
	 * 
	 * @throws Exception if a file can't be written
	 */
	@Test
	public void refusesMissingOrWrongLicenseFile() throws Exception {
		final String type = "TYPE: PROFESSIONAL";
		final String key = "KEY: 00-00-00-00-00-00";
		assertFalse(license.generalLicenceCheck(folder.getRoot().getPath() + File.separator));
		assertFalse(license.generalLicenceCheck(writeLicense(type, key)));
		assertFalse(license.generalLicenceCheck(writeLicense(type, key, "CHECKSUM: " + md5(type))));
		// Refused even with a matching checksum, so the checksum alone is not enough.
		assertFalse(license.generalLicenceCheck(writeLicense(type, key, "CHECKSUM: " + md5(type, key))));
		assertFalse(license.isBasic() || license.isProfessional());
	}

	/**
	 * A refused check starts the evaluation period, which expires after 0 minutes.
	 * 
	 * @throws Exception if interrupted
	 */
	@Test
	public void evaluationExpiresAfterRefusedCheck() throws Exception {
		assertFalse(license.generalLicenceCheck(folder.getRoot().getPath() + File.separator));
		assertTrue(expired.await(10, TimeUnit.SECONDS));
		// The flag is polled for up to 10 s, so the assertion does not rely on when it is set
		// relative to the listener call.
		final long end = System.currentTimeMillis() + 10000;
		while(license.isEvaluationExpired() == false && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertTrue(license.isEvaluationExpired());
	}

	/**
	 * Each restriction is denied with its event only when its check is on.
	 */
	@Test
	public void verifiesUsageRestrictions() {
		license.setUserCount(2);
		license.setActualUserCount(3);
		license.setIpCount(2);
		license.setActualIPCount(3);
		license.setAllowedIPs(new ArrayList<String>(Arrays.asList("host-a", "host-b")));
		license.setDeniedIPs(new ArrayList<String>(Arrays.asList("host-b")));
		license.setActualIP("host-c");
		license.setCheckUserCount(false);
		license.setCheckIPCount(false);
		license.setCheckIP(false);
		// With every check off, exceeded counts and an unlisted IP all pass.
		assertEquals(DeniedCause.OK, license.verifyLicense());

		license.setCheckUserCount(true);
		assertEquals(DeniedCause.USERCOUNT, license.verifyLicense());
		// The limit is inclusive: 2 of 2 passes, 3 of 2 is denied.
		license.setActualUserCount(2);
		license.setCheckIPCount(true);
		assertEquals(DeniedCause.IPCOUNT, license.verifyLicense());
		license.setActualIPCount(2);
		license.setCheckIP(true);
		assertEquals(DeniedCause.IPDENIED, license.verifyLicense());
		license.setActualIP("host-b");
		assertEquals(DeniedCause.IPDENIED, license.verifyLicense());
		license.setActualIP("host-a");
		assertEquals(DeniedCause.OK, license.verifyLicense());
		// The timer may add licenseExpired at any point, so it is dropped before the order is
		// compared.
		events.remove("licenseExpired");
		// One event per denied result; OK results fire none.
		assertEquals(Arrays.asList("userCountReached", "ipCountReached", "ipDenied", "ipDenied"), events);
	}

	/**
	 * The notice names the module and the evaluation minutes.
	 */
	@Test
	public void noticeNamesModuleAndMinutes() {
		final PrintStream err = System.err;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		license.setModuleName("Test module");
		license.setEvalutionMinutes(45);
		// Autoflush, so the notice is in the buffer before System.err is restored.
		System.setErr(new PrintStream(out, true));
		try {
			license.printInvalidLicense();
		} finally {
			System.setErr(err);
		}
		assertTrue(out.toString().contains("No valid license for Test module found!"));
		assertTrue(out.toString().contains("stops after 45 Minutes."));
	}
}
