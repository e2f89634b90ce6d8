/*
 * Checks the change comments that TaskUtils adds to a task. documentChanges compares an updated
 * task with its previous state through a TaskDiff and adds one comment to the updated task listing
 * every difference. documentStatusChange compares a new status and resolution with the task's
 * current status. Both name the acting user from the service info as the comment's author, and a
 * task whose change adds nothing keeps a null comment list.
 */
package com.melnevo.index.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.shared.data.ETaskResolution;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.engine.service.shared.data.User;

/** Tests the change comments that document edits of tasks. */
public class TaskUtilsTest {

	/** Service info of the acting user "alice". */
	private static final IMelnevoServiceInfo SERVICE_INFO = (IMelnevoServiceInfo) Proxy.newProxyInstance(
			TaskUtilsTest.class.getClassLoader(), new Class<?>[] { IMelnevoServiceInfo.class },
			(proxy, method, args) -> {
				// The proxy answers only getUser, with the user "alice"; any other call on the
				// service info throws, so the tests fail if the code under test needs more than
				// the acting user.
				if (method.getName().equals("getUser")) {
					return new User("alice", "Alice", "A", "alice@example.org", null);
				}
				throw new UnsupportedOperationException(method.getName());
			});

	/**
	 * Tasks built here differ only in status and tags, and their other user fields hold "bob", so
	 * an author "alice" in a comment can only come from the service info.
	 */
	private static Task createTask(ETaskStatus status, List<String> tags) {
		return new Task(1, "Fix it", "bob", "", "bob", 0L, 0L, status, ETaskResolution.NONE, List.of(), tags, 0L,
				List.of());
	}

	/** An update documents each changed field in one change comment by the acting user. */
	@Test
	public void testDocumentChanges() throws Exception {
		Task previous = createTask(ETaskStatus.OPEN, List.of("a"));
		Task updated = createTask(ETaskStatus.RESOLVED, List.of("b"));
		// The TaskDiff takes the updated task first and the previous one second; the comment is
		// added to the updated task, not the previous one.
		TaskUtils.documentChanges(new TaskDiff(updated, previous, List.of(), List.of()), SERVICE_INFO);

		assertEquals(1, updated.getComments().size());
		String comment = new ObjectMapper().writeValueAsString(updated.getComments().get(0));
		assertTrue(comment.contains("\"author\":\"alice\""), comment);
		assertTrue(comment.contains("\"changeComment\":true"), comment);
		// The JSON escapes each line break as \n, so this checks both wording and order: the
		// status change first, then added tags, then removed ones (tags a to b gives "Added tag
		// 'b'" before "Removed tag 'a'").
		assertTrue(comment.contains("Changed status from 'OPEN' to 'RESOLVED'\\nAdded tag 'b'\\nRemoved tag 'a'"),
				comment);
	}

	/** Setting the current status again, or saving an unchanged task, adds no comment. */
	@Test
	public void testNoCommentWithoutChange() {
		Task task = createTask(ETaskStatus.OPEN, List.of("a"));
		// The task is already OPEN with resolution NONE, so there is nothing to document.
		TaskUtils.documentStatusChange(ETaskStatus.OPEN, ETaskResolution.NONE, task, SERVICE_INFO);
		assertNull(task.getComments());

		Task updated = createTask(ETaskStatus.OPEN, List.of("a"));
		// Both tasks have the same status and tags, so the diff finds no change and adds no
		// comment.
		TaskUtils.documentChanges(new TaskDiff(updated, task, List.of(), List.of()), SERVICE_INFO);
		assertNull(updated.getComments());

		// RESOLVED differs from the task's OPEN status, so this adds exactly one comment, starting
		// the list that was null until now.
		TaskUtils.documentStatusChange(ETaskStatus.RESOLVED, ETaskResolution.DONE, task, SERVICE_INFO);
		assertEquals(1, task.getComments().size());
	}
}
