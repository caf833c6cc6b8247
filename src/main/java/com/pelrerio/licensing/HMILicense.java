package com.pelrerio.licensing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton for license file verification and usage restrictions
 */
public class HMILicense {

	/**Type of the license - basic*/
	private boolean basic = false;
	/**Type of the license - professional*/
	private boolean professional = false;

	/**Name of the License file*/
	private String licenseFileName = "license.dat";

	/**Version of the license library*/
	public static final String VERSION = "v1.0.0.1";

	/**Name of the Module using the license system*/
	private String moduleName = "add module name";
	
	/**How many minutes it is possible to use the evaluation version?*/
	private long evalutionMinutes = 0;
	/**Timer for shutdown module event*/
	private Timer shutdownTimer = null;

	/**Shall the usercount be verified?*/
	private boolean checkUserCount = false;
	/**Usercount in the licensefile*/
	private int userCount = 1;
	/**Usercount set from application*/
	private int actualUserCount = 0;

	/**Shall the IP count be verified?*/
	private boolean checkIPCount = false;
	/**IP count in the licensefile*/
	private int ipCount = 1;
	/**IP count set from application*/
	private int actualIPCount = 0;

	/**Shall the IP address be verified?*/
	private boolean checkIP = false;
	/**All allowed IPs*/
	private List<String> allowedIPs = new ArrayList<>();
	/**All denied IPs*/
	private List<String> deniedIPs = new ArrayList<>();
	/**Actual IP set from application*/
	private String actualIP = "";

	/**Is the Comet license valid?*/
	private boolean licenseValid = false;
	/**Has the evaluation phase expired?*/
	private boolean evaluationExpired = false;

	/**Start time verification license*/
	private long startTime = -1;

	/**Own instance*/
	private static HMILicense license = null;
	/**Listener for the shutdown method*/
	private IShutDownListener shutDownListener = null;

	/**
	 * Private constructor
	 */
	private HMILicense() {
	}

	/**
	 * Singleton for this class.
	 * 
	 * @return Own class instance
	 */
	public static HMILicense getInstance() {
		// The first call creates the one instance; later calls return that same instance.
		if (license == null)
			license = new HMILicense();
		return license;
	}

	/**
	 * Add Listener for shutdown.
	 * 
	 * @param shutDownListener Listener for the shutdown method
	 */
	public void addShutDownListener(final IShutDownListener shutDownListener) {
		// Replaces any earlier listener, so only one listener receives events.
		this.shutDownListener = shutDownListener;
	}

	/**
	 * Verification of IP addresses and count and users
	 * 
	 * NOT USE an own time based verification!!!
	 * 
	 * @return Cause of the denial, or OK if nothing is denied
	 */
	public DeniedCause verifyLicense() {
		// Checks run in a fixed order: user count, then IP count, then the IP lists. The first
		// failing check notifies the listener, prints its message and returns, so later checks are
		// skipped.
		if(this.checkUserCount == true) {
			// Denied only when the actual count exceeds the limit; an equal count passes. For
			// example, a limit of 5 with 5 users passes, and 6 users are refused.
			if(this.userCount < this.actualUserCount) {
				if(this.shutDownListener != null) {
					this.shutDownListener.userCountReached();
				}
				printUserCountReached();
				return DeniedCause.USERCOUNT;
			}
		}
		if(this.checkIPCount == true) {
			if(this.ipCount < this.actualIPCount) {
				if(this.shutDownListener != null) {
					this.shutDownListener.ipCountReached();
				}
				printIPCountReached();
				return DeniedCause.IPCOUNT;
			}
		}
		if(this.checkIP == true) {
			// An empty allowed list lets every IP pass this step; only the denied list can then
			// refuse.
			if(this.allowedIPs.isEmpty() == false) {
				if(this.allowedIPs.contains(this.actualIP) == false) {
					if(this.shutDownListener != null) {
						this.shutDownListener.ipDenied();
					}
					printHostDenied();
					return DeniedCause.IPDENIED;
				}
			}
			// The denied list is checked after the allowed list, so an IP on both lists is still
			// refused.
			if(this.deniedIPs.isEmpty() == false) {
				if(this.deniedIPs.contains(this.actualIP)) {
					if(this.shutDownListener != null) {
						this.shutDownListener.ipDenied();
					}
					printHostDenied();
					return DeniedCause.IPDENIED;
				}
			}
		}
		return DeniedCause.OK;
	}

	/**
	 * Checks if a correct comet license is available.
	 * 
	 * @param licenseFilePath Path to license file
	 * @return True if a valid license exists
	 */
	public boolean generalLicenceCheck(final String licenseFilePath) {
		NetworkInterface ni;
		byte[] mac = null;
		// Holds a MAC address as values 0-255, filled again for each interface.
		int macPositive[] = new int[6];

		// Returns immediately once licenseValid is true.
		if(this.licenseValid == true)
			return true;
		
		try {
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

			// Any interface whose MAC matches the key validates the license; interfaces without a
			// hardware address are skipped.
			while (interfaces.hasMoreElements()) {
				ni = interfaces.nextElement();
				if(ni != null) {
					mac = ni.getHardwareAddress();
					if(mac != null) {						
						for(int i=0;i<mac.length;i++) {
							macPositive[i] = mac[i];
							if(macPositive[i] < 0) {
								// Maps a signed byte to 0-255. For example, -1 becomes 128 - 1 +
								// 128 = 255, and -128 becomes 128.
								macPositive[i] = 128 + macPositive[i] + 128;
							}
						}
						// The checksum and key are read again from the file for every interface
						// that has a MAC.
						if(checkFileChecksum(licenseFilePath) == true && 
								verifyKey(macPositive, licenseFilePath) == true) {
							checkSubpackage(licenseFilePath);
							return true;
						}
					}
				}
			}
		} catch (SocketException e) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, e);
		}
		// Only the first failed check starts the evaluation timer; later failures leave the
		// running countdown alone and just return false.
		if(this.startTime < 0) {
			this.startTime = System.currentTimeMillis();
			if(this.shutdownTimer == null) {
				this.shutdownTimer = new Timer();
			}
			// The evaluation time is converted to milliseconds as a long, so 30 minutes gives 1
			// 800 000 ms. Zero minutes makes the task run at once.
			this.shutdownTimer.schedule(
					new TimerTask() {
						@Override
						public void run() {
							// Runs on the timer's thread, not on the caller's thread.
							licenseExpired();
						}					
					}, this.evalutionMinutes * 60 * 1000);
		}
		return false;
	}

	/**
	 * Called if the license expired.
	 */
	private void licenseExpired() {
		// The listener is notified before the flag is set and the message is printed.
		if(this.shutDownListener != null) {
			this.shutDownListener.licenseExpired();
		}
		this.evaluationExpired = true;
		printEvaluationExpired();
	}

	/**
	 * Prints a message for the user that no valid license exists.
	 */
	public void printInvalidLicense() {
		System.err.println();
		System.err.println("******************************************************************");
		System.err.println();
		System.err.println("No valid license for " + this.moduleName + " found!");
		System.err.println("The evaluation version stops after " + this.evalutionMinutes + " Minutes.");
		System.err.println("Please contact ");
		System.err.println("office@vendor.example");
		System.err.println("for a valid runtime license.");
		System.err.println();
		System.err.println("******************************************************************");
		System.err.println();
	}

	/**
	 * Prints a message for the user that the user count is reached.
	 */
	private void printUserCountReached() {
		System.err.println();
		System.err.println("******************************************************************");
		System.err.println("The maximal users count has reached:");
		System.err.println("Max Usercount: " + this.userCount);
		System.err.println("******************************************************************");
		System.err.println();		
	}

	/**
	 * Prints a message for the user that the ip count is reached.
	 */
	private void printIPCountReached() {
		System.err.println();
		System.err.println("******************************************************************");
		System.err.println("The maximal host count has reached:");
		System.err.println("Max Hostcount: " + this.ipCount);
		System.err.println("******************************************************************");
		System.err.println();		
	}

	/**
	 * Prints a message for the user that the ip is denied.
	 */
	private void printHostDenied() {
		System.err.println();
		System.err.println("******************************************************************");
		System.err.println("The host is not allowed:");
		System.err.println("Host IP: " + this.actualIP);
		System.err.println("******************************************************************");
		System.err.println();		
	}	

	/**
	 * Prints a message for the user that the evaluation period expired.
	 */
	private void printEvaluationExpired() {
		System.err.println();
		System.err.println("******************************************************************");
		System.err.println("EVALUATION VERSION");
		System.err.println("The evaluation version has been stopped after " +
				this.evalutionMinutes + " minutes.");
		System.err.println("******************************************************************");
		System.err.println();		
	}	

	/**
	 * Verifies if a special subpackage is included
	 * 
	 * Can be called after verifying the license
	 * 
	 * @param licensePath Path to the license file
	 */
	private void checkSubpackage(final String licensePath) {
		// The path is joined to the file name without a separator, so licensePath must end with
		// one.
		final File file = new File(licensePath + licenseFileName);
		final BufferedReader reader;
		String line;
		if(file != null && file.exists()) {
			try {
				reader = new BufferedReader(new FileReader(file));			
				while((line = reader.readLine()) != null) {
					// Only the first TYPE: line counts, in any letter case; a value other than
					// BASIC or PROFESSIONAL leaves both flags false.
					if(line.toUpperCase().startsWith("TYPE:") == true) {
						line = line.toUpperCase().replace("TYPE:", "").trim();
						if(line.toUpperCase().compareTo("BASIC") == 0) {
							this.basic = true;
							reader.close();
							return;
						}
						if(line.toUpperCase().compareTo("PROFESSIONAL") == 0) {
							this.professional = true;
							reader.close();
							return;
						}
						return;
					}
				}
			} catch (FileNotFoundException ex) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE,
						"Couldn't find file " + file, ex);
			} catch (IOException ex) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE,
						"Comet_License", ex);
			}
		}				
	}

	/**
	 * Check if the checksum for the file, which is included in the file, is correct
	 * 
	 * @param licensePath Path to the license file
	 * 
	 * @return True if the checksum matches
	 */	
	private boolean checkFileChecksum(final String licensePath) {
		final File file = new File(licensePath + licenseFileName);
		BufferedReader reader;
		StringBuffer buffer;
		String line;
		byte[] checksum, content;
		StringBuffer generated;
		String newline;
		MessageDigest complete;
		int contentlength;

		if(file != null && file.exists()) {
			buffer = new StringBuffer();
			try {
				reader = new BufferedReader(new FileReader(file));
				newline = "";
				// Lines before the first CHECKSUM: line are hashed, joined by "\n" with no
				// trailing newline; lines after it are ignored.
				while((line = reader.readLine()) != null) {
					if(line.toUpperCase().startsWith("CHECKSUM:") == false)
						buffer.append(newline + line);
					else
						break;
					newline = "\n";
				}
				// No checksum line in the file
				if(line == null) {
					reader.close();
					return false;
				}
				line = line.replace("CHECKSUM:", "");
				line = line.trim();			
				complete = MessageDigest.getInstance("MD5");
				content = buffer.toString().getBytes();
				contentlength = content.length;
				complete.update(content, 0, contentlength);
				checksum = complete.digest();
				generated = new StringBuffer();
				for (byte check : checksum) {
					// Adding 0x100 forces three hex digits, and dropping the first leaves two, so
					// 0x0a becomes "10a" and then "0a". The digest is compared as lowercase hex.
					generated.append(Integer.toString((check & 0xff) + 0x100, 16).substring(1));
				}
				reader.close();
				if(line.compareTo(generated.toString()) == 0)
					return true;
			} catch (FileNotFoundException ex) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE,
						"Couldn't find file " + file, ex);
			} catch (IOException ex) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE,
						"Comet_License", ex);
			} catch (NoSuchAlgorithmException ex) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE,
						"Comet_License", ex);
			}
			return false;			
		} else
			return false;
	}	

	/**
	 * Verifies if the key in the license file corresponds to the network card MAC address.
	 * 
	 * @param macPositive MAC address bytes of the network card as values 0-255
	 * @param licensePath Path to the license file
	 * @return True if the key matches the MAC address
	 */
	private boolean verifyKey(final int[] macPositive, final String licensePath) {
		final File license = new File(licensePath + licenseFileName);
		BufferedReader reader;
		String line = "", mac1, mac2, mac3, mac4, mac5, mac6;
		String key1, key2, key3, key4, key5, key6;
		String keys[];
		try {
			reader = new BufferedReader(new FileReader(license));
			while((line = reader.readLine()) != null) {
				// The prefix is case-sensitive. A KEY: line without exactly six parts separated by
				// "-" is skipped, and the first line with six parts decides the result.
				if(line.startsWith("KEY:") == true) {
					line = line.replace("KEY:", "");
					line = line.trim();
					keys = line.split("-");
					if(keys != null && keys.length == 6) {

						// Each MAC byte becomes two upper-case hex digits, padded with "0", so 5
						// becomes "05". The key part is built from the character codes of these
						// two digits and written in lowercase hex.
						mac1 = "0" + Integer.toHexString(macPositive[0]).toUpperCase();
						mac1 = mac1.substring(mac1.length() - 2);
						key1 = Integer.toHexString(255 - (int) mac1.charAt(0)) + 
								Integer.toHexString(255 - (int) mac1.charAt(1) * 2);

						mac2 = "0" + Integer.toHexString(macPositive[1]).toUpperCase();
						mac2 = mac2.substring(mac2.length() - 2);
						key2 = Integer.toHexString(255 - (int) mac2.charAt(0)) + 
								Integer.toHexString(255 - (int) mac2.charAt(1) * 2);

						mac3 = "0" + Integer.toHexString(macPositive[2]).toUpperCase();
						mac3 = mac3.substring(mac3.length() - 2);
						key3 = Integer.toHexString(255 - (int) mac3.charAt(0)) + 
								Integer.toHexString(255 - (int) mac3.charAt(1) * 2);

						mac4 = "0" + Integer.toHexString(macPositive[3]).toUpperCase();
						mac4 = mac4.substring(mac4.length() - 2);
						key4 = Integer.toHexString(255 - (int) mac4.charAt(0)) + 
								Integer.toHexString(255 - (int) mac4.charAt(1) * 2);
						
						mac5 = "0" + Integer.toHexString(macPositive[4]).toUpperCase();
						mac5 = mac5.substring(mac5.length() - 2);
						key5 = Integer.toHexString(255 - (int) mac5.charAt(0)) + 
								Integer.toHexString(255 - (int) mac5.charAt(1) * 2);
						
						mac6 = "0" + Integer.toHexString(macPositive[5]).toUpperCase();
						mac6 = mac6.substring(mac6.length() - 2);
						key6 = Integer.toHexString(255 - (int) mac6.charAt(0)) + 
								Integer.toHexString(255 - (int) mac6.charAt(1) * 2);
						// All six parts must match exactly, in order, with no case folding.
						if(key1.compareTo(keys[0]) == 0 &&
								key2.compareTo(keys[1]) == 0 &&
								key3.compareTo(keys[2]) == 0 &&
								key4.compareTo(keys[3]) == 0 &&
								key5.compareTo(keys[4]) == 0 &&
								key6.compareTo(keys[5]) == 0) {
							return true;
						} else
							return false;
					}					
				}
			}
			reader.close();
		} catch (FileNotFoundException e) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE,
					"Couldn't find file " + license, e);
		} catch (IOException e) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE,
					"Comet_License", e);
		}
		return false;
	}

	/**
	 * @return the moduleName
	 */
	public String getModuleName() {
		return moduleName;
	}

	/**
	 * @param moduleName the moduleName to set
	 */
	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	/**
	 * @return the evalutionMinutes
	 */
	public long getEvalutionMinutes() {
		return evalutionMinutes;
	}

	/**
	 * @param evalutionMinutes the evalutionMinutes to set
	 */
	public void setEvalutionMinutes(int evalutionMinutes) {
		// The int value is widened to long and stored in minutes.
		this.evalutionMinutes = evalutionMinutes;
	}

	/**
	 * @return the checkUserCount
	 */
	public boolean isCheckUserCount() {
		return checkUserCount;
	}

	/**
	 * @param checkUserCount the checkUserCount to set
	 */
	public void setCheckUserCount(boolean checkUserCount) {
		this.checkUserCount = checkUserCount;
	}

	/**
	 * @return the userCount
	 */
	public int getUserCount() {
		return userCount;
	}

	/**
	 * @param userCount the userCount to set
	 */
	public void setUserCount(int userCount) {
		this.userCount = userCount;
	}

	/**
	 * @return the actualUserCount
	 */
	public int getActualUserCount() {
		return actualUserCount;
	}

	/**
	 * @param actualUserCount the actualUserCount to set
	 */
	public void setActualUserCount(int actualUserCount) {
		this.actualUserCount = actualUserCount;
	}

	/**
	 * @return the checkIPCount
	 */
	public boolean isCheckIPCount() {
		return checkIPCount;
	}

	/**
	 * @param checkIPCount the checkIPCount to set
	 */
	public void setCheckIPCount(boolean checkIPCount) {
		this.checkIPCount = checkIPCount;
	}

	/**
	 * @return the ipCount
	 */
	public int getIpCount() {
		return ipCount;
	}

	/**
	 * @param ipCount the ipCount to set
	 */
	public void setIpCount(int ipCount) {
		this.ipCount = ipCount;
	}	

	/**
	 * @return the actualIPCount
	 */
	public int getActualIPCount() {
		return actualIPCount;
	}

	/**
	 * @param actualIPCount the actualIPCount to set
	 */
	public void setActualIPCount(int actualIPCount) {
		this.actualIPCount = actualIPCount;
	}

	/**
	 * @return the checkIP
	 */
	public boolean isCheckIP() {
		return checkIP;
	}

	/**
	 * @param checkIP the checkIP to set
	 */
	public void setCheckIP(boolean checkIP) {
		this.checkIP = checkIP;
	}		

	/**
	 * @return the allowedIPs
	 */
	public List<String> getAllowedIPs() {
		return allowedIPs;
	}

	/**
	 * @param allowedIPs the allowedIPs to set
	 */
	public void setAllowedIPs(List<String> allowedIPs) {
		this.allowedIPs = allowedIPs;
	}

	/**
	 * @return the deniedIPs
	 */
	public List<String> getDeniedIPs() {
		return deniedIPs;
	}

	/**
	 * @param deniedIPs the deniedIPs to set
	 */
	public void setDeniedIPs(List<String> deniedIPs) {
		this.deniedIPs = deniedIPs;
	}		

	/**
	 * @return the actualIP
	 */
	public String getActualIP() {
		return actualIP;
	}

	/**
	 * @param actualIP the actualIP to set
	 */
	public void setActualIP(String actualIP) {
		this.actualIP = actualIP;
	}		

	/**
	 * @return the evaluationExpired
	 */
	public boolean isEvaluationExpired() {
		return evaluationExpired;
	}

	/**
	 * @param evaluationExpired the evaluationExpired to set
	 */
	public void setEvaluationExpired(boolean evaluationExpired) {
		this.evaluationExpired = evaluationExpired;
	}

	/**
	 * @return the licenseFileName
	 */
	public String getLicenseFileName() {
		return licenseFileName;
	}

	/**
	 * @param licenseFileName the licenseFileName to set
	 */
	public void setLicenseFileName(final String licenseFileName) {
		this.licenseFileName = licenseFileName;
	}

	/**
	 * @return the basic
	 */
	public boolean isBasic() {
		return basic;
	}

	/**
	 * @return the professional
	 */
	public boolean isProfessional() {
		return professional;
	}
}
