/*
 * Wraps remote automation operations on documents, blobs, relations and workflows behind typed
 * Java methods. Each public method names an operation, passes its main input, and lists the
 * operation's parameters as alternating name and value arguments to run. run packs those into a
 * map and executes them on the shared session, and each caller casts the result to its declared
 * type. The session must be assigned, as RenterioConnector.connect does, before any method is
 * called.
 */
package org.renterio.mule;

import java.util.HashMap;
import java.util.Map;

import org.renterio.ecm.automation.client.Session;
import org.renterio.ecm.automation.client.model.Blob;
import org.renterio.ecm.automation.client.model.DocRef;
import org.renterio.ecm.automation.client.model.Document;
import org.renterio.ecm.automation.client.model.Documents;
import org.renterio.mule.blob.RenterioBlob;

public abstract class BaseDocumentService {

    /**
     * Shared with subclasses and null until a subclass assigns it; run calls it directly, so it
     * must be set before any operation runs.
     */
    protected Session session;

    /**
     * params must hold an even count of entries, alternating a String name and its value. For
     * run("Document.Copy", src, "target", t, "name", n) the map becomes {target=t, name=n} and src
     * is the operation input. A repeated name keeps its last value, because HashMap.put replaces
     * the earlier entry.
     */
    protected Object run(String operationId, Object input, Object... params) throws Exception {
        Map<String, Object> named = new HashMap<String, Object>();
        for (int i = 0; i < params.length; i += 2) {
            named.put((String) params[i], params[i + 1]);
        }
        // The session's result comes back as a plain Object, so a result of the wrong type only
        // fails later, as a ClassCastException in the calling method.
        return session.execute(operationId, input, named);
    }

    public Document getDocument(String doc) throws Exception {
        return (Document) run("Document.Fetch", doc);
    }

    public Document getRootDocument() throws Exception {
        // The repository root is fetched by the fixed path "/" through the same Fetch operation
        // that getDocument uses.
        return (Document) run("Document.Fetch", "/");
    }

    public Document createDocument(String parentRef, String docType, String docName, Map<String, Object> properties) throws Exception {
        // The properties map goes in as a single parameter value rather than being expanded into
        // separate names.
        return (Document) run("Document.Create", parentRef, "type", docType, "name", docName, "properties", properties);
    }

    public void remove(String doc) throws Exception {
        run("Document.Delete", doc);
    }

    public Document copy(String src, String targetParent, String docName) throws Exception {
        return (Document) run("Document.Copy", src, "target", targetParent, "name", docName);
    }

    public Document move(String src, String targetParent, String docName) throws Exception {
        return (Document) run("Document.Move", src, "target", targetParent, "name", docName);
    }

    public Documents getChildren(String doc) throws Exception {
        return (Documents) run("Document.GetChildren", doc);
    }

    public Document getChild(String doc, String name) throws Exception {
        return (Document) run("Document.GetChild", doc, "name", name);
    }

    public Document getParent(String doc) throws Exception {
        return (Document) run("Document.GetParent", doc);
    }

    public Document setPermission(String doc, String user, String permission, String acl, Boolean granted) throws Exception {
        return (Document) run("Document.SetACE", doc, "user", user, "permission", permission, "acl", acl, "grant", granted);
    }

    public Document removeAcl(String doc, String acl) throws Exception {
        return (Document) run("Document.RemoveACL", doc, "acl", acl);
    }

    public Document setState(String doc, String state) throws Exception {
        return (Document) run("Document.SetLifeCycle", doc, "value", state);
    }

    public Document lock(String doc) throws Exception {
        return (Document) run("Document.Lock", doc);
    }

    public Document unlock(String doc) throws Exception {
        return (Document) run("Document.Unlock", doc);
    }

    public Document setProperty(String doc, String key, String value) throws Exception {
        return (Document) run("Document.SetProperty", doc, "xpath", key, "value", value);
    }

    public Document removeProperty(String doc, String key) throws Exception {
        return (Document) run("Document.RemoveProperty", doc, "xpath", key);
    }

    public Document update(String doc, Map<String, Object> properties) throws Exception {
        return (Document) run("Document.Update", doc, "properties", properties);
    }

    public Document publish(String doc, String section, Boolean override) throws Exception {
        return (Document) run("Document.Publish", doc, "target", section, "override", override);
    }

    public Document createRelation(String subject, String predicate, DocRef object) throws Exception {
        return (Document) run("Relations.Create", subject, "predicate", predicate, "object", object);
    }

    public Documents getRelations(String doc, String predicate, Boolean outgoing) throws Exception {
        return (Documents) run("Relations.Get", doc, "predicate", predicate, "outgoing", outgoing);
    }

    public void setBlob(String doc, Blob blob, String xpath) throws Exception {
        // Here the blob, not the document, is the operation input; the target document travels as
        // the "document" parameter, next to xpath.
        run("Blob.Attach", blob, "document", doc, "xpath", xpath);
    }

    public void removeBlob(String doc, String xpath) throws Exception {
        run("Blob.Remove", doc, "xpath", xpath);
    }

    public Blob getBlob(String doc, String xpath) throws Exception {
        return (Blob) run("Blob.Get", doc, "xpath", xpath);
    }

    public Document createVersion(String doc, String increment) throws Exception {
        return (Document) run("Document.CreateVersion", doc, "increment", increment);
    }

    public void fireEvent(String event, String doc) throws Exception {
        // The document is the input and the event name goes in as the "name" parameter, the
        // reverse of this method's argument order.
        run("Event.Fire", doc, "name", event);
    }

    /**
     * The input is typed as Object, so either a Blob or a document reference can be passed without
     * conversion.
     */
    public Blob blobToPdf(Object blobOrDoc) throws Exception {
        return (Blob) run("Blob.ToPDF", blobOrDoc);
    }

    public Blob resizePicture(Object blobOrDoc, Integer maxWidth, Integer maxHeight) throws Exception {
        return (Blob) run("Picture.Resize", blobOrDoc, "maxWidth", maxWidth, "maxHeight", maxHeight);
    }

    public Document importFile(RenterioBlob blobOrDoc, Boolean overwrite, Map<String, Object> inbound) throws Exception {
        // Only the "path" entry of inbound is sent, so inbound must not be null; its other entries
        // are ignored.
        return (Document) run("FileManager.Import", blobOrDoc, "overwrite", overwrite, "path", inbound.get("path"));
    }

    public Document startWorkflow(String docRef, String workflowId, Boolean start, Map<String, Object> wfVars) throws Exception {
        return (Document) run("Workflow.Start", docRef, "id", workflowId, "start", start, "variables", wfVars);
    }

    public Document completeTask(String docRef, String comment, String status) throws Exception {
        return (Document) run("Workflow.CompleteTask", docRef, "comment", comment, "status", status);
    }

    public void cancelWorkflow(String workflowInstanceId) throws Exception {
        run("Workflow.Cancel", workflowInstanceId);
    }
}
