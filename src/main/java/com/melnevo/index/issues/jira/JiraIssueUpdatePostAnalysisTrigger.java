// Stand-in for pushing issue data into a Jira server (the Jira issue tracker connector is not part of this build): a run reports that no Jira connector can take the update.
package com.melnevo.index.issues.jira;

import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;

/**
 * Pushes the latest data of the issues of the analysed commit (their finding badges) into the Jira issues. No Jira
 * connector is part of this build, so a run fails, telling why.
 */
public class JiraIssueUpdatePostAnalysisTrigger extends PostRevisionAnalysisTriggerBase {

	@Override
	public void execute() throws Exception {
		throw new IllegalStateException("Cannot update the Jira issues of commit " + jobDescriptor.getSchedulingCommit()
				+ ": no Jira connector is part of this build.");
	}
}
