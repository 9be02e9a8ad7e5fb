/*
 * Checks a CMS signed (p7m) file at one path by verifying every signer against the matching
 * certificate embedded in the file. Each signer is recorded in a shared list, and the embedded
 * content is written under an output prefix. The result is returned as a FileSignedInfo carrying
 * the pass flag and the error messages.
 */
package it.trento.comune.j4sign.verification.command;

import eu.rennolin.versign.FileSignedInfo;
import eu.rennolin.versign.SubjectSigner;
import eu.rennolin.versign.SubjectSigners;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

public class VerifyManage {

	private final String pathFile;
	/**
	 * Entries accumulate across calls: each controlFile run appends its signers, so repeated calls
	 * on one instance keep the earlier entries.
	 */
	private final SubjectSigners allSigners = new SubjectSigners();

	public VerifyManage(String pathFile) {
		this.pathFile = pathFile;
	}

	public SubjectSigners getAllSigners() {
		return allSigners;
	}

	public FileSignedInfo controlFile(String pathOutputFileContent) {
		final String fileName = new File(pathFile).getName();
		final FileSignedInfo info = new FileSignedInfo();
		info.setFileName(fileName);
		info.setFullFileName(pathFile);
		// The flag starts as passed, and any failed signer or exception below clears it, so true
		// means nothing went wrong.
		info.setIsFileVerifyPassed(true);
		try {
			final CMSSignedData signedData = new CMSSignedData(Files.readAllBytes(Paths.get(pathFile)));
			for (final SignerInformation signer : signedData.getSignerInfos()) {
				// Takes the first certificate whose identifier matches the signer id, and the
				// signer is checked against that certificate's key.
				final X509CertificateHolder cert = (X509CertificateHolder) signedData.getCertificates().getMatches(signer.getSID()).iterator().next();
				boolean verified = false;
				String cause = "";
				try {
					verified = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
				} catch (Exception e) {
					// A verifier exception counts as not verified, and its message is appended to
					// the error text.
					cause = ": " + e.getMessage();
				}
				if (!verified) {
					info.setIsFileVerifyPassed(false);
					info.getMessageErrorsFile().add("Firma non valida di " + cert.getSubject() + cause);
				}
				allSigners.getSubjectSigner().add(new SubjectSigner(cert.getSubject().toString(), cert.getIssuer().toString(),
						cert.getNotBefore(), cert.getNotAfter(), verified));
			}
			final byte[] content = (byte[]) signedData.getSignedContent().getContent();
			// The content name drops the last ".p7m", ignoring case, so x.pdf.p7m.P7M becomes
			// x.pdf.p7m. A name without ".p7m" gives -1, which makes substring throw and lands in
			// the outer catch.
			info.setContentFileName(fileName.substring(0, fileName.toLowerCase().lastIndexOf(".p7m")));
			Files.write(Paths.get(pathOutputFileContent + info.getContentFileName()), content);
			info.setFileSize(content.length);
		} catch (Exception e) {
			// Unreadable input, missing content or a failed write ends here; any signers already
			// recorded stay in allSigners.
			info.setIsFileVerifyPassed(false);
			info.getMessageErrorsFile().add("Il file " + fileName + " non e' un p7m leggibile: " + e.getMessage());
		}
		return info;
	}
}
