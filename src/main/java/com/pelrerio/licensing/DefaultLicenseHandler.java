/*
 * Gives each licensing event a fallback that only logs a SEVERE message asking for an override. A
 * subclass can handle just the events it needs, and the rest fall back to logging.
 */
package com.pelrerio.licensing;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper class if not all events are realized.
 * 
 */
public class DefaultLicenseHandler implements IShutDownListener {

	@Override
	public void shutDownModule() {
		// The logger name comes from getClass(), so a subclass's messages are logged under the
		// subclass name.
		Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Please override function shutDownModule()");
	}

	@Override
	public void licenseExpired() {
		Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Please override function licenseExpired()");
	}

	@Override
	public void userCountReached() {
		Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Please override function userCountReached()");
	}

	@Override
	public void ipCountReached() {
		Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Please override function ipCountReached()");
	}

	@Override
	public void ipDenied() {
		Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Please override function ipDenied()");
	}

}
