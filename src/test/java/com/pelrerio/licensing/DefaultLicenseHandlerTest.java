package com.pelrerio.licensing;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * Test of the helper class for modules that realize only some events.
 */
public class DefaultLicenseHandlerTest {

	/**
	 * Module handler that realizes only the expiry event.
	 */
	static class ExpiryOnlyHandler extends DefaultLicenseHandler {

		@Override
		public void licenseExpired() {
		}
	}

	/**
	 * An event that the subclass does not override is logged at SEVERE.
	 */
	@Test
	public void logsEventsThatAreNotOverridden() {
		final List<LogRecord> records = new ArrayList<>();
		// The records are expected on the subclass's logger name, so the handler is attached
		// there.
		final Logger logger = Logger.getLogger(ExpiryOnlyHandler.class.getName());
		final Handler handler = new Handler() {
			@Override
			public void publish(final LogRecord record) {
				records.add(record);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		logger.addHandler(handler);
		try {
			final ExpiryOnlyHandler module = new ExpiryOnlyHandler();
			// This event is overridden and must log nothing.
			module.licenseExpired();
			module.ipDenied();
		} finally {
			// Removed in finally so that later tests on this logger don't add to the list.
			logger.removeHandler(handler);
		}
		// Exactly one record: only ipDenied falls through to the default.
		assertEquals(1, records.size());
		assertEquals(Level.SEVERE, records.get(0).getLevel());
		assertEquals("Please override function ipDenied()", records.get(0).getMessage());
	}
}
