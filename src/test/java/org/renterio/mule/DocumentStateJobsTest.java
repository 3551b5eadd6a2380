/*
 * Checks the flows that change a document's state rather than its content: permission entries,
 * life cycle state and locks, version labels, publishing into a section, and relations between
 * documents. Each test makes a fresh folder and note. Several tests reread the document with
 * get-document to prove that a change was stored and not only present in the returned copy.
 */
package org.renterio.mule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.renterio.ecm.automation.client.model.Document;
import org.renterio.ecm.automation.client.model.Documents;

public class DocumentStateJobsTest extends MuleFlowTestCase {

    @Test
    public void setsAndRemovesPermissions() throws Exception {
        Document note = create(create("/", "Folder", null), "Note", "n");
        // Each entry reads user:permission:granted.
        Document granted = (Document) run("set-permission", note.getId(), "user", "alice", "permission", "Read", "granted", true);
        assertEquals(Arrays.asList("alice:Read:true"), granted.getProperties().get("ecm:acl/local"));
        run("set-permission", note.getId(), "user", "bob", "permission", "Write", "granted", true);
        // Setting alice's Read again replaces her earlier entry instead of adding one, and the
        // replacement goes to the end after bob's, so the list reads bob, then alice.
        run("set-permission", note.getId(), "user", "alice", "permission", "Read", "granted", false);
        assertEquals(Arrays.asList("bob:Write:true", "alice:Read:false"),
                ((Document) run("get-document", note.getId())).getProperties().get("ecm:acl/local"));
        // remove-acl drops the whole local list key, not just its entries, both in the result and
        // in the stored document.
        assertFalse(((Document) run("remove-acl", note.getId())).getProperties().containsKey("ecm:acl/local"));
        assertFalse(((Document) run("get-document", note.getId())).getProperties().containsKey("ecm:acl/local"));
    }

    @Test
    public void changesStateAndLocks() throws Exception {
        Document note = create(create("/", "Folder", null), "Note", "n");
        assertEquals("approved", ((Document) run("set-state", note.getId(), "state", "approved")).getState());
        assertEquals("Administrator", ((Document) run("lock", note.getPath())).getLockOwner());
        // An unlock by the same user who locked clears the owner.
        assertNull(((Document) run("unlock", note.getPath())).getLockOwner());
        assertNull(((Document) run("get-document", note.getPath())).getLockOwner());
    }

    @Test
    public void createsVersionsByIncrement() throws Exception {
        Document note = create(create("/", "Folder", null), "Note", "n");
        // A document with no label counts as 0.0: Minor gives 0.1, Major then gives 1.0 with the
        // minor part reset, and None keeps 1.0.
        assertEquals("0.1", ((Document) run("create-version", note.getId(), "increment", "Minor")).getProperties().get("ecm:versionLabel"));
        Document major = (Document) run("create-version", note.getId(), "increment", "Major");
        assertEquals("1.0", major.getProperties().get("ecm:versionLabel"));
        assertEquals("1.0", ((Document) run("create-version", note.getId(), "increment", "None")).getProperties().get("ecm:versionLabel"));
        // Each version is a new document with its own id, while the label is also written on the
        // live document, which keeps its id.
        assertNotEquals(note.getId(), major.getId());
        Document live = (Document) run("get-document", note.getPath());
        assertEquals(note.getId(), live.getId());
        assertEquals("1.0", live.getProperties().get("ecm:versionLabel"));
    }

    @Test
    public void publishesIntoASectionOverridingTheEarlierCopy() throws Exception {
        Document note = create(create("/", "Folder", null), "Note", "n");
        Document section = create("/", "Section", null);
        Document first = (Document) run("publish", note.getId(), "section", section.getPath(), "override", false);
        // The published copy takes the note's name n inside the section.
        assertEquals(section.getPath() + "/n", first.getPath());
        // Without override a second copy is added beside the first under a free name, so the
        // section holds two.
        run("publish", note.getId(), "section", section.getPath(), "override", false);
        assertEquals(2, ((Documents) run("get-children", section.getId())).size());
        // With override, both earlier copies of this note are deleted before the new one is made,
        // leaving one.
        run("publish", note.getId(), "section", section.getPath(), "override", true);
        assertEquals(1, ((Documents) run("get-children", section.getId())).size());
    }

    @Test
    public void relatesDocumentsBothWays() throws Exception {
        Document folder = create("/", "Folder", null);
        Document subject = create(folder, "Note", "s");
        Document object = create(folder, "Note", "o");
        // The object is passed as a Document flow variable, not as an id.
        run("create-relation", subject.getId(), "predicate", "references", "object", object);
        Documents objects = (Documents) run("get-relations", subject.getPath(), "predicate", "references", "outgoing", true);
        assertEquals(object.getId(), objects.get(0).getId());
        // With outgoing false the same relation is read from the object's side, which gives the
        // subject.
        Documents subjects = (Documents) run("get-relations", object.getPath(), "predicate", "references", "outgoing", false);
        assertEquals(subject.getId(), subjects.get(0).getId());
        // A predicate with no relations gives an empty list rather than an error.
        assertEquals(0, ((Documents) run("get-relations", subject.getPath(), "predicate", "replaces", "outgoing", true)).size());
        run("remove", object.getId());
        // Removing the object also drops the relations that pointed at it.
        assertEquals(0, ((Documents) run("get-relations", subject.getPath(), "predicate", "references", "outgoing", true)).size());
    }
}
