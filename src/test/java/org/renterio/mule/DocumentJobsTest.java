/*
 * Drives the document flows end to end through MuleFlowTestCase.run. Each test builds its own
 * folder under the root, so the documents left by other tests don't change its results. titles
 * turns a Documents payload into its dc:title values in order, and most assertions compare those
 * lists. The tests cover credentials for locking, query paging and fetching, tree navigation, and
 * create, update, copy, move and remove, including refused moves and copies of a folder into
 * itself.
 */
package org.renterio.mule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.mule.api.MessagingException;
import org.renterio.ecm.automation.client.model.Document;
import org.renterio.ecm.automation.client.model.Documents;

public class DocumentJobsTest extends MuleFlowTestCase {

    /**
     * Casts the payload to Documents, so any other payload fails with a ClassCastException; a
     * document with no dc:title adds null.
     */
    private static List<String> titles(Object documents) {
        List<String> titles = new ArrayList<String>();
        for (Document d : (Documents) documents) {
            titles.add((String) d.getProperties().get("dc:title"));
        }
        return titles;
    }

    @Test
    public void processorsConnectWithTheConfigCredentialsOrTheirOwn() throws Exception {
        // The folder gets a random name, so the note's path is unique among all the documents that
        // earlier tests leave in the shared repository.
        Document note = create(create("/", "Folder", null), "Note", "n");
        assertEquals("Administrator", ((Document) run("lock", note.getId())).getLockOwner());
        // Releases Administrator's lock so alice can take it; the in-memory server refuses to lock
        // a document held by another user.
        run("unlock", note.getId());
        assertEquals("alice", ((Document) run("lock-as", note.getId(), "user", "alice", "password", "pw")).getLockOwner());
        // bob's empty password must be rejected at login, and the refusal surfaces as a
        // MessagingException whose cause carries the message.
        MessagingException refused = assertThrows(MessagingException.class,
                () -> run("lock-as", note.getId(), "user", "bob", "password", ""));
        assertTrue(refused.getCause().getMessage().startsWith("Login refused"));
    }

    @Test
    public void queriesFilterSortAndPage() throws Exception {
        Document folder = create("/", "Folder", null);
        for (String title : Arrays.asList("a", "b", "c", "d")) {
            // Only b is marked even; the other three notes, and one more note at the root below,
            // are marked odd.
            run("set-property", create(folder, "Note", title).getId(), "key", "dc:description", "value", "b".equals(title) ? "even" : "odd");
        }
        run("set-property", create("/", "Note", null).getId(), "key", "dc:description", "value", "odd");
        // The expected pages mean the query keeps only the folder's odd notes a, c and d, ordered
        // by title descending as d, c, a, two per page: page 0 holds d and c, page 1 holds a, and
        // neither b nor the root note appears.
        assertEquals(Arrays.asList("d", "c"), titles(run("query", folder.getPath(), "page", 0)));
        assertEquals(Arrays.asList("a"), titles(run("query", folder.getPath(), "page", 1)));
        Map<String, Object> first = new LinkedHashMap<String, Object>();
        first.put("ecm:name", "a");
        first.put("dc:title", "a");
        // Four rows means this query takes every note in the folder whatever its description, and
        // each row is a map with exactly the keys ecm:name and dc:title.
        List<?> rows = (List<?>) run("query-and-fetch", folder.getPath());
        assertEquals(4, rows.size());
        assertEquals(first, rows.get(0));
        // Of the four children a to d, only c and d come back, which is the second pair.
        assertEquals(Arrays.asList("c", "d"), titles(run("page-provider", folder.getId())));
    }

    @Test
    public void navigatesTheTree() throws Exception {
        Document folder = create("/", "Folder", null);
        Document note = create(folder, "Note", "n");
        create(folder, "Note", "m");
        // This flow needs no input, so the payload is null.
        assertEquals("/", ((Document) run("get-root-document", null)).getPath());
        assertEquals(note.getPath(), ((Document) run("get-document", note.getId())).getPath());
        // Children come back in creation order, n before m.
        assertEquals(Arrays.asList("n", "m"), titles(run("get-children", folder.getPath())));
        assertEquals(note.getId(), ((Document) run("get-child", folder.getId(), "name", "n")).getId());
        assertEquals(folder.getId(), ((Document) run("get-parent", note.getPath())).getId());
    }

    @Test(timeout = 30000)
    public void createsChangesCopiesMovesAndRemovesDocuments() throws Exception {
        Document folder = create("/", "Folder", null);
        Document note = create(folder, "Note", "n");
        assertEquals("n", note.getProperties().get("dc:title"));
        assertEquals("about", ((Document) run("update", note.getId(), "value", "about")).getProperties().get("dc:description"));
        assertEquals("en", ((Document) run("set-property", note.getId(), "key", "dc:language", "value", "en")).getProperties().get("dc:language"));
        assertEquals(null, ((Document) run("remove-property", note.getId(), "key", "dc:language")).getProperties().get("dc:language"));
        // Copies the whole folder, note included, to the root under a name made unique by the
        // folder's id.
        Document copy = (Document) run("copy", folder.getPath(), "target", "/", "name", "copied-" + folder.getId());
        assertEquals(Arrays.asList("n"), titles(run("get-children", copy.getPath())));
        Document moved = (Document) run("move", copy.getId(), "target", folder.getPath());
        // The move passes no new name, so the copy keeps its name and lands directly under the
        // original folder.
        assertEquals(folder.getPath() + "/copied-" + folder.getId(), moved.getPath());
        assertEquals(Arrays.asList("n"), titles(run("get-children", moved.getPath())));
        // Moves and copies into a folder's own subtree are refused: moved now lies inside folder,
        // and the copy's target is folder itself.
        assertThrows(MessagingException.class, () -> run("move", folder.getPath(), "target", moved.getPath()));
        assertThrows(MessagingException.class, () -> run("copy", folder.getPath(), "target", folder.getPath(), "name", "again"));
        assertEquals(folder.getId(), ((Document) run("get-parent", moved.getPath())).getId());
        run("remove", moved.getPath());
        // Removing the copy also removes its own note n, leaving the original folder with its
        // single child.
        assertEquals(Arrays.asList("n"), titles(run("get-children", folder.getPath())));
        // The removed document can no longer be fetched by id.
        assertThrows(MessagingException.class, () -> run("get-document", moved.getId()));
    }
}
