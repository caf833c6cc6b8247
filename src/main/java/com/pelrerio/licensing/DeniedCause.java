/*
 * Result of a license verification: OK, or which check denied use.
 */
package com.pelrerio.licensing;

public enum DeniedCause {
	OK, USERCOUNT, IPCOUNT, IPDENIED;
}
