/*
 * Ordered list of signers; callers add entries directly through the returned live list.
 */
package eu.rennolin.versign;

import java.util.ArrayList;
import java.util.List;

public class SubjectSigners {

	private final List<SubjectSigner> subjectSigner = new ArrayList<SubjectSigner>();

	public List<SubjectSigner> getSubjectSigner() {
		return subjectSigner;
	}
}
