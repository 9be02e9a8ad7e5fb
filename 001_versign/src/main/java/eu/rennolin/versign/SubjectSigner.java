/*
 * Immutable record of one signer taken from its certificate: subject and issuer names, the
 * validity window, and whether that signer's signature verified.
 */
package eu.rennolin.versign;

import java.util.Date;

public class SubjectSigner {

	private final String subject;
	private final String issuer;
	private final Date validFrom;
	private final Date validTo;
	private final boolean signatureVerified;

	public SubjectSigner(String subject, String issuer, Date validFrom, Date validTo, boolean signatureVerified) {
		this.subject = subject;
		this.issuer = issuer;
		this.validFrom = validFrom;
		this.validTo = validTo;
		this.signatureVerified = signatureVerified;
	}
}
