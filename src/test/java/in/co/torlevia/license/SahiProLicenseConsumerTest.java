package in.co.torlevia.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.schlichtherle.license.IllegalPasswordException;

import java.util.Date;

import org.junit.jupiter.api.Test;

class SahiProLicenseConsumerTest {
	/**
	 * JUnit makes a new test instance per test method, so each test starts with a fresh consumer.
	 */
	private final SahiProLicenseConsumer licenseConsumer = new SahiProLicenseConsumer();

	@Test
	void installPrintVerifyAndExpireMessageAreRefusedByTheCheck() {
		// Every call is expected to fail the password check, even before any licence is installed.
		assertThrows(IllegalPasswordException.class, () -> licenseConsumer.install("license.data"));
		assertThrows(IllegalPasswordException.class, licenseConsumer::print);
		assertThrows(IllegalPasswordException.class, () -> licenseConsumer.verify(false, false));
		assertThrows(IllegalPasswordException.class, () -> licenseConsumer.showExpireMessage(new Date()));
		// The refused calls are expected to leave no expiry message behind.
		assertNull(SahiProLicenseConsumer.getExpireMessage());
	}

	@Test
	void expiresOnFailsWithoutALicence() {
		// The exact wording is asserted, so changing the message breaks this test.
		assertEquals("Could not get expiry date", assertThrows(Exception.class, licenseConsumer::expiresOn).getMessage());
	}
}
