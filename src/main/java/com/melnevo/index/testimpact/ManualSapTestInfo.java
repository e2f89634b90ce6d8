package com.melnevo.index.testimpact;

import java.io.Serial;
import java.io.Serializable;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;

/**
 * A manual test that a user runs in an SAP system while the system records the user's coverage: who runs it for which
 * project, since when, how long it ran so far (its timer can be paused), and what it gave.
 */
public class ManualSapTestInfo implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Separates the parts of the key. */
	/* package */ static final String KEY_SEPARATOR = "|";

	/** When the test was started (0 if unknown). */
	private final long startTimestamp;

	/** The SAP user that runs the test. */
	private final String executingUser;

	/** The project the coverage is recorded for. */
	private final InternalProjectId projectId;

	/** The name of the test, may be null. */
	private String testName;

	/** The result of the test, may be null. */
	private ETestExecutionResult result;

	/** The output message of the test, may be null. */
	private String message;

	/** The milliseconds the test ran before its last pause. */
	private long durationBeforeLastResume;

	/** When the timer was last started or resumed; -1 while it is paused. */
	private long lastResumeTimestamp;

	/** Whether the test was stopped. */
	private boolean finished;

	/** The log of the coverage pickup from the SAP system, null before it ran. */
	private String logMessages;

	/** The coverage report of the SAP system, null before it was picked up. */
	private String report;

	/** Constructor. */
	public ManualSapTestInfo(long startTimestamp, String executingUser, InternalProjectId projectId, String testName,
			ETestExecutionResult result, String message) {
		this.startTimestamp = startTimestamp;
		this.executingUser = executingUser;
		this.projectId = projectId;
		this.testName = testName;
		this.result = result;
		this.message = message;
		this.lastResumeTimestamp = startTimestamp;
	}

	/** Returns the key of this test in the {@link TemporarySapTestInfoIndex}. */
	public String makeKey() {
		return TemporarySapTestInfoIndex.makeKeyPrefix(this) + startTimestamp;
	}

	/**
	 * Takes the given values that are set (name, result, message) and moves the timer on: a pause or stop halts it, any
	 * other update resumes a paused timer.
	 */
	/* package */ void update(ManualSapTestInfo update, boolean pause, boolean finish, long now) {
		if (update.testName != null) {
			testName = update.testName;
		}
		if (update.result != null) {
			result = update.result;
		}
		if (update.message != null) {
			message = update.message;
		}
		if (pause || finish) {
			if (lastResumeTimestamp >= 0) {
				durationBeforeLastResume += now - lastResumeTimestamp;
				lastResumeTimestamp = -1;
			}
		} else if (lastResumeTimestamp < 0) {
			lastResumeTimestamp = now;
		}
		finished |= finish;
	}

	/** Returns the milliseconds the test ran so far (pauses not counted). */
	public long getDuration(long now) {
		if (lastResumeTimestamp < 0) {
			return durationBeforeLastResume;
		}
		return durationBeforeLastResume + now - lastResumeTimestamp;
	}

	/** @see #startTimestamp */
	public long getStartTimestamp() {
		return startTimestamp;
	}

	/** @see #executingUser */
	public String getExecutingUser() {
		return executingUser;
	}

	/** @see #projectId */
	public InternalProjectId getProjectId() {
		return projectId;
	}

	/** @see #testName */
	public String getTestName() {
		return testName;
	}

	/** @see #result */
	public ETestExecutionResult getResult() {
		return result;
	}

	/** @see #message */
	public String getMessage() {
		return message;
	}

	/** @see #finished */
	public boolean isFinished() {
		return finished;
	}

	/** @see #logMessages */
	public String getLogMessages() {
		return logMessages;
	}

	/** @see #logMessages */
	public void setLogMessages(String logMessages) {
		this.logMessages = logMessages;
	}

	/** @see #report */
	public String getReport() {
		return report;
	}

	/** @see #report */
	public void setReport(String report) {
		this.report = report;
	}

	@Override
	public String toString() {
		return "SAP test '" + testName + "' of user " + executingUser + " (result: " + result + ", message: " + message
				+ ", duration: " + getDuration(System.currentTimeMillis()) + " ms, finished: " + finished + ")";
	}
}
