/*
 * Tests workflows and events. The workflow tests start, complete and cancel a workflow on a note
 * and check its state and task properties. The event tests rely on two helpers: Heard records
 * "flow event path" entries in the shared HEARD list from whatever thread delivers an event, and
 * heard polls that list because delivery is asynchronous.
 */
package org.renterio.mule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.mule.api.MessagingException;
import org.mule.api.MuleEvent;
import org.mule.api.processor.MessageProcessor;
import org.mule.construct.Flow;
import org.renterio.ecm.automation.client.model.Document;

public class WorkflowAndEventJobsTest extends MuleFlowTestCase {

    /**
     * Copy-on-write because entries are added from event threads while the test thread reads them.
     */
    static final List<String> HEARD = new CopyOnWriteArrayList<String>();

    public static class Heard implements MessageProcessor {
        public MuleEvent process(MuleEvent event) {
            HEARD.add(event.getFlowConstruct().getName() + " " + event.getMessage().getInboundProperty("event") + " "
                    + ((Document) event.getMessage().getPayload()).getPath());
            return event;
        }
    }

    private static boolean heard(String entry) throws InterruptedException {
        // Polls up to 50 times at 100 ms, about five seconds, then checks once more so that a late
        // entry still counts.
        for (int i = 0; i < 50 && !HEARD.contains(entry); i++) {
            Thread.sleep(100);
        }
        return HEARD.contains(entry);
    }

    @Test
    public void startsAndCompletesAWorkflow() throws Exception {
        Document note = create(create("/", "Folder", null), "Note", "n");
        Document workflow = (Document) run("start-workflow", note.getId(), "priority", "high");
        assertEquals("running", workflow.getState());
        // The priority flow variable becomes the workflow's only variable.
        assertEquals(Collections.singletonMap("priority", "high"), workflow.getProperties().get("wf:variables"));
        assertEquals("open", workflow.getProperties().get("wf:task"));
        Document done = (Document) run("complete-task", note.getPath());
        assertEquals(workflow.getId(), done.getId());
        assertEquals("done", done.getState());
        assertEquals("completed", done.getProperties().get("wf:task"));
        assertEquals("approved", done.getProperties().get("wf:status"));
        assertEquals("looks good", done.getProperties().get("wf:comment"));
        // The task is already completed, so a second completion finds no open task and fails.
        MessagingException noTask = assertThrows(MessagingException.class, () -> run("complete-task", note.getPath()));
        assertTrue(noTask.getCause().getMessage().startsWith("No open task"));
    }

    @Test
    public void cancelsAWorkflow() throws Exception {
        Document note = create(create("/", "Folder", null), "Note", "n");
        Document workflow = (Document) run("start-workflow", note.getId(), "priority", "low");
        run("cancel-workflow", workflow.getId());
        Document canceled = (Document) run("get-document", workflow.getId());
        assertEquals("canceled", canceled.getState());
        assertEquals("canceled", canceled.getProperties().get("wf:task"));
        // Canceling closes the open task, so completion has nothing left to act on.
        assertThrows(MessagingException.class, () -> run("complete-task", note.getPath()));
    }

    @Test
    public void aFlowThatRaisesAnEventKeepsItsVariables() throws Exception {
        Document folder = create("/", "Folder", null);
        // The flow raises an event midway and still returns a path built from its own name
        // variable.
        assertEquals(folder.getPath() + "/kept", run("create-and-read", folder.getPath(), "name", "kept"));
    }

    @Test
    public void listenersHearTheEventsTheyListAndLetGoWhenStopped() throws Exception {
        Document note = create(create("/", "Folder", null), "Note", "n");
        // Creating the note alone raises documentCreated, which hear-all records.
        assertTrue(heard("hear-all documentCreated " + note.getPath()));
        run("fire-event", note.getId(), "event", "rejected");
        run("fire-event", note.getId(), "event", "approved");
        assertTrue(heard("hear-approved approved " + note.getPath()));
        assertTrue(heard("hear-all rejected " + note.getPath()));
        // hear-approved ignores other events. This is checked only after approved is heard,
        // relying on the server's single event thread handing events out in the order they were
        // fired.
        assertFalse(HEARD.contains("hear-approved rejected " + note.getPath()));
        Flow hearAll = (Flow) muleContext.getRegistry().lookupFlowConstruct("hear-all");
        // While stopped, hear-all must not record the creation of m; after the restart it records
        // o's.
        hearAll.stop();
        Document unheard = create(note.getPath().replace("/n", ""), "Note", "m");
        hearAll.start();
        Document heard = create(note.getPath().replace("/n", ""), "Note", "o");
        assertTrue(heard("hear-all documentCreated " + heard.getPath()));
        // m's absence is checked only after o is heard, for the same ordering reason.
        assertFalse(HEARD.contains("hear-all documentCreated " + unheard.getPath()));
    }
}
