package com.pelrerio.licensing;

/**
 * Definition of Event Functions for licensing
 */
public interface IShutDownListener {
	/**
	 * The module shall be closed.
	 * 
	 * Not used at the moment because the system determines automatically this event
	 */
	public void shutDownModule();
	
	/**
	 * The evaluation period is expired
	 * 
	 * Please shutdown the module
	 */
	public void licenseExpired();
	
	/**
	 * The number of users is reached
	 * 
	 * Please shutdown the module
	 */
	public void userCountReached();

	/**
	 * The number of IPs is reached
	 * 
	 * Please shutdown the module
	 */
	public void ipCountReached();

	/**
	 * The IP is denied
	 * 
	 * Please shutdown the module
	 */
	public void ipDenied();
}
