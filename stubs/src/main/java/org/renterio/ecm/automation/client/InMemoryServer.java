/*
 * Stand-in for the document server (not to be had): one in-memory repository per server URL, shared
 * by every session to it, answering the operations that the connector runs, by id, and sending its
 * events to the listening sessions from a thread of its own.
 */
package org.renterio.ecm.automation.client;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.renterio.ecm.automation.client.model.Blob;
import org.renterio.ecm.automation.client.model.DocRef;
import org.renterio.ecm.automation.client.model.Document;
import org.renterio.ecm.automation.client.model.Documents;
import org.renterio.ecm.automation.client.model.RecordSet;

/**
 * Keeps one repository of documents in process memory for each server URL, so nothing persists
 * between runs and all sessions to the same URL share the same documents and relations. The run
 * method maps each operation id to helpers that find a document by id or path, create, copy, move
 * or delete documents by working on path prefixes, and sort and page the results. Results are
 * built through copy, so changing a returned document's properties leaves the repository
 * unchanged. Repository work runs under the instance lock. Events go to the listeners on one
 * daemon thread, each with a snapshot taken when the event is fired.
 */
class InMemoryServer {

    private static final Map<String, InMemoryServer> SERVERS = new HashMap<String, InMemoryServer>();
    /**
     * Only one query form is parsed: SELECT, then columns, FROM a type name, and an optional WHERE
     * clause whose conditions are joined by AND.
     */
    private static final Pattern SELECT = Pattern.compile("(?is)SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(.+))?");
    /**
     * A condition is a field, then = or STARTSWITH, then either a quoted literal or a ? that takes
     * the next entry of queryParams in order.
     */
    private static final Pattern CONDITION = Pattern.compile("(?i)\\s*([\\w:]+)\\s*(=|STARTSWITH)\\s*(?:'([^']*)'|(\\?))\\s*");
    private static final String[] SYSTEM = { "ecm:uuid", "ecm:path", "ecm:name", "ecm:primaryType", "ecm:currentLifeCycleState" };
    private static final String MAIN_FILE = "file:content";

    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "renterio-server-events");
        thread.setDaemon(true);
        return thread;
    });
    final List<BiConsumer<String, Document>> listeners = new CopyOnWriteArrayList<BiConsumer<String, Document>>();
    private final Map<String, Document> docs = new LinkedHashMap<String, Document>();
    private final List<String[]> relations = new ArrayList<String[]>();

    static synchronized InMemoryServer at(String url) {
        InMemoryServer server = SERVERS.get(url);
        if (server == null) {
            server = new InMemoryServer();
            SERVERS.put(url, server);
        }
        return server;
    }

    private InMemoryServer() {
        Document root = new Document(UUID.randomUUID().toString(), "/", "Root", "project", null, Collections.<String, Object>emptyMap());
        docs.put(root.getId(), root);
    }

    @SuppressWarnings("unchecked")
    synchronized Object run(String user, String op, Object input, Map<String, Object> p) throws Exception {
        switch (op) {
        case "Document.Query":
            return page(select(parse(s(p, "query")), (List<String>) p.get("queryParams")), p);
        case "Resultset.Query": {
            Matcher query = parse(s(p, "query"));
            RecordSet rows = new RecordSet();
            for (Document d : page(select(query, (List<String>) p.get("queryParams")), p)) {
                rows.add(row(d, query.group(1).trim()));
            }
            return rows;
        }
        case "Document.PageProvider":
            if (!"document_children".equals(p.get("providerName"))) {
                throw new IllegalArgumentException("No such page provider: " + p.get("providerName"));
            }
            return page(children(doc(((List<String>) p.get("queryParams")).get(0))), p);
        case "Document.Fetch":
            return copy(doc(input));
        case "Document.GetChildren":
            return page(children(doc(input)), p);
        case "Document.GetChild":
            return copy(doc(childPath(doc(input).getPath(), s(p, "name"))));
        case "Document.GetParent": {
            Document d = doc(input);
            if ("/".equals(d.getPath())) {
                throw new IllegalArgumentException("The root has no parent");
            }
            return copy(doc(d.getPath().substring(0, Math.max(1, d.getPath().lastIndexOf('/')))));
        }
        case "Document.Create":
            return copy(create(doc(input), s(p, "type"), s(p, "name"), (Map<String, Object>) p.get("properties")));
        case "Document.Delete":
            delete(doc(input));
            return null;
        case "Document.Copy":
            return copy(copyTree(doc(input), outside(doc(input), doc(p.get("target"))), s(p, "name")));
        case "Document.Move":
            return copy(move(doc(input), outside(doc(input), doc(p.get("target"))), s(p, "name")));
        case "Document.SetACE": {
            Document d = doc(input);
            String key = "ecm:acl/" + (p.get("acl") != null ? p.get("acl") : "local");
            String ace = p.get("user") + ":" + p.get("permission") + ":";
            List<String> entries = new ArrayList<String>();
            for (String entry : d.getProperties().containsKey(key) ? (List<String>) d.getProperties().get(key) : entries) {
                if (!entry.startsWith(ace)) {
                    entries.add(entry);
                }
            }
            entries.add(ace + !Boolean.FALSE.equals(p.get("grant")));
            d.getProperties().put(key, Collections.unmodifiableList(entries));
            return copy(d);
        }
        case "Document.RemoveACL": {
            Document d = doc(input);
            d.getProperties().remove("ecm:acl/" + (p.get("acl") != null ? p.get("acl") : "local"));
            return copy(d);
        }
        case "Document.SetLifeCycle":
            doc(input).setState(s(p, "value"));
            return copy(doc(input));
        case "Document.Lock":
            lockable(doc(input), user).setLockOwner(user);
            return copy(doc(input));
        case "Document.Unlock":
            lockable(doc(input), user).setLockOwner(null);
            return copy(doc(input));
        case "Document.SetProperty":
            doc(input).getProperties().put(s(p, "xpath"), p.get("value"));
            return copy(doc(input));
        case "Document.RemoveProperty":
            doc(input).getProperties().remove(s(p, "xpath"));
            return copy(doc(input));
        case "Document.Update":
            doc(input).getProperties().putAll((Map<String, Object>) p.get("properties"));
            return copy(doc(input));
        case "Document.Publish": {
            Document d = doc(input);
            Document section = doc(p.get("target"));
            if (Boolean.TRUE.equals(p.get("override"))) {
                for (Document published : children(section)) {
                    if (d.getId().equals(published.getProperties().get("ecm:proxyOf"))) {
                        delete(published);
                    }
                }
            }
            Map<String, Object> props = new LinkedHashMap<String, Object>(d.getProperties());
            props.put("ecm:proxyOf", d.getId());
            return copy(create(section, d.getType(), name(d), props));
        }
        case "Relations.Create":
            relations.add(new String[] { doc(input).getId(), s(p, "predicate"), doc(p.get("object")).getId() });
            return copy(doc(input));
        case "Relations.Get": {
            String id = doc(input).getId();
            boolean outgoing = !Boolean.FALSE.equals(p.get("outgoing"));
            List<Document> found = new ArrayList<Document>();
            for (String[] r : relations) {
                if ((p.get("predicate") == null || r[1].equals(p.get("predicate"))) && r[outgoing ? 0 : 2].equals(id)) {
                    found.add(doc(r[outgoing ? 2 : 0]));
                }
            }
            return page(found, p);
        }
        case "Blob.Attach":
            doc(p.get("document")).getProperties().put(xpath(p), (Blob) input);
            return null;
        case "Blob.Remove":
            doc(input).getProperties().remove(xpath(p));
            return null;
        case "Blob.Get":
            return doc(input).getProperties().get(xpath(p));
        case "Document.CreateVersion":
            return copy(version(doc(input), s(p, "increment")));
        case "Event.Fire":
            fire(s(p, "name"), doc(input));
            return null;
        case "Blob.ToPDF":
            return pdf(blob(input));
        case "Picture.Resize":
            return resize(blob(input), p.get("maxWidth"), p.get("maxHeight"));
        case "FileManager.Import":
            return copy(importFile((Blob) input, doc(p.get("path") != null ? p.get("path") : "/"), Boolean.TRUE.equals(p.get("overwrite"))));
        case "Workflow.Start": {
            boolean start = !Boolean.FALSE.equals(p.get("start"));
            Map<String, Object> props = new LinkedHashMap<String, Object>();
            props.put("wf:model", p.get("id"));
            props.put("wf:target", doc(input).getId());
            props.put("wf:variables", p.get("variables") != null ? Collections.unmodifiableMap((Map<String, Object>) p.get("variables")) : Collections.emptyMap());
            props.put("wf:task", start ? "open" : null);
            Document workflow = new Document(UUID.randomUUID().toString(), null, "Workflow", start ? "running" : "ready", null, props);
            docs.put(workflow.getId(), workflow);
            return copy(workflow);
        }
        case "Workflow.CompleteTask": {
            String target = doc(input).getId();
            for (Document workflow : docs.values()) {
                if (target.equals(workflow.getProperties().get("wf:target")) && "open".equals(workflow.getProperties().get("wf:task"))) {
                    workflow.getProperties().put("wf:task", "completed");
                    workflow.getProperties().put("wf:comment", p.get("comment"));
                    workflow.getProperties().put("wf:status", p.get("status"));
                    workflow.setState("done");
                    return copy(workflow);
                }
            }
            throw new IllegalStateException("No open task on document " + input);
        }
        case "Workflow.Cancel": {
            Document workflow = doc(input);
            if (!"Workflow".equals(workflow.getType())) {
                throw new IllegalArgumentException("Not a workflow instance: " + input);
            }
            workflow.getProperties().put("wf:task", "open".equals(workflow.getProperties().get("wf:task")) ? "canceled" : workflow.getProperties().get("wf:task"));
            workflow.setState("canceled");
            return null;
        }
        default:
            throw new IllegalArgumentException("No such operation: " + op);
        }
    }

    private static String s(Map<String, Object> p, String key) {
        return p.get(key) == null ? null : p.get(key).toString();
    }

    private static String xpath(Map<String, Object> p) {
        return p.get("xpath") != null ? s(p, "xpath") : MAIN_FILE;
    }

    private static int number(Object value, int otherwise) {
        return value == null ? otherwise : Integer.parseInt(value.toString());
    }

    private static String childPath(String parent, String name) {
        return parent.endsWith("/") ? parent + name : parent + "/" + name;
    }

    private static String name(Document d) {
        return d.getPath().substring(d.getPath().lastIndexOf('/') + 1);
    }

    private static boolean under(Document d, String path) {
        return d.getPath() != null && !d.getPath().equals(path) && d.getPath().startsWith(path.endsWith("/") ? path : path + "/");
    }

    private static Document copy(Document d) {
        return new Document(d.getId(), d.getPath(), d.getType(), d.getState(), d.getLockOwner(), d.getProperties());
    }

    private Document find(Object ref) {
        String key = ref instanceof DocRef ? ((DocRef) ref).getRef() : String.valueOf(ref);
        for (Document d : docs.values()) {
            if (key.equals(d.getId()) || key.equals(d.getPath())) {
                return d;
            }
        }
        return null;
    }

    private Document doc(Object ref) {
        Document d = find(ref);
        if (d == null) {
            throw new IllegalArgumentException("No such document: " + ref);
        }
        return d;
    }

    private List<Document> children(Document parent) {
        List<Document> found = new ArrayList<Document>();
        for (Document d : docs.values()) {
            if (under(d, parent.getPath()) && d.getPath().indexOf('/', parent.getPath().length() + 1) < 0) {
                found.add(d);
            }
        }
        return found;
    }

    private String freePath(Document parent, String name) {
        String path = childPath(parent.getPath(), name != null ? name : "untitled");
        // Adds a counter until the path is unused, so creating "a" twice in the same folder yields
        // "a" and then "a.1".
        for (int i = 1; find(path) != null; i++) {
            path = childPath(parent.getPath(), (name != null ? name : "untitled") + "." + i);
        }
        return path;
    }

    private Document create(Document parent, String type, String name, Map<String, Object> props) {
        Document d = new Document(UUID.randomUUID().toString(), freePath(parent, name), type, "project", null,
                props != null ? props : Collections.<String, Object>emptyMap());
        docs.put(d.getId(), d);
        fire("documentCreated", d);
        return d;
    }

    private void delete(Document d) {
        for (Iterator<Document> it = docs.values().iterator(); it.hasNext();) {
            Document x = it.next();
            if (x == d || under(x, d.getPath())) {
                it.remove();
            }
        }
        relations.removeIf(r -> !docs.containsKey(r[0]) || !docs.containsKey(r[2]));
    }

    private Document copyTree(Document src, Document target, String name) {
        Document d = create(target, src.getType(), name != null ? name : name(src), src.getProperties());
        for (Document child : children(src)) {
            copyTree(child, d, name(child));
        }
        return d;
    }

    private Document move(Document src, Document target, String name) {
        String from = src.getPath();
        String to = freePath(target, name != null ? name : name(src));
        for (Document d : docs.values()) {
            if (under(d, from)) {
                d.setPath(to + d.getPath().substring(from.length()));
            }
        }
        src.setPath(to);
        return src;
    }

    private static Document outside(Document src, Document target) {
        if (target == src || under(target, src.getPath())) {
            throw new IllegalArgumentException("Cannot put " + src.getPath() + " under itself");
        }
        return target;
    }

    private Document lockable(Document d, String user) {
        if (d.getLockOwner() != null && !d.getLockOwner().equals(user)) {
            throw new IllegalStateException("Document " + d.getPath() + " is locked by " + d.getLockOwner());
        }
        return d;
    }

    private Document version(Document d, String increment) {
        Object label = d.getProperties().get("ecm:versionLabel");
        // With no label the count starts from 0.0, so a Minor increment gives 0.1 and a Major
        // increment on 1.3 gives 2.0; any other increment keeps the label but still records a new
        // version.
        String[] parts = (label != null ? label.toString() : "0.0").split("\\.");
        int major = Integer.parseInt(parts[0]);
        int minor = Integer.parseInt(parts[1]);
        if ("Major".equalsIgnoreCase(increment)) {
            major++;
            minor = 0;
        } else if ("Minor".equalsIgnoreCase(increment)) {
            minor++;
        }
        d.getProperties().put("ecm:versionLabel", major + "." + minor);
        Map<String, Object> props = new LinkedHashMap<String, Object>(d.getProperties());
        props.put("ecm:versionOf", d.getId());
        Document version = new Document(UUID.randomUUID().toString(), null, d.getType(), d.getState(), null, props);
        docs.put(version.getId(), version);
        return version;
    }

    private void fire(String event, Document d) {
        Document snapshot = copy(d);
        for (BiConsumer<String, Document> listener : listeners) {
            events.execute(() -> listener.accept(event, snapshot));
        }
    }

    private Document importFile(Blob blob, Document folder, boolean overwrite) {
        String name = blob.getFileName() != null ? blob.getFileName().substring(blob.getFileName().lastIndexOf('/') + 1) : null;
        Document existing = name != null ? find(childPath(folder.getPath(), name)) : null;
        if (existing != null && overwrite) {
            existing.getProperties().put(MAIN_FILE, blob);
            return existing;
        }
        Map<String, Object> props = new LinkedHashMap<String, Object>();
        props.put("dc:title", blob.getFileName());
        props.put(MAIN_FILE, blob);
        String type = blob.getMimeType() != null && blob.getMimeType().startsWith("image/") ? "Picture" : "File";
        return create(folder, type, name, props);
    }

    private Matcher parse(String query) {
        Matcher m = SELECT.matcher(query.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Cannot parse query: " + query);
        }
        return m;
    }

    private List<Document> select(Matcher query, List<String> params) {
        Iterator<String> args = params != null ? params.iterator() : Collections.<String>emptyIterator();
        List<Document> found = new ArrayList<Document>();
        for (Document d : docs.values()) {
            if (d.getPath() != null && ("Document".equals(query.group(2)) || query.group(2).equals(d.getType()))) {
                found.add(d);
            }
        }
        if (query.group(3) != null) {
            for (String condition : query.group(3).split("(?i)\\s+AND\\s+")) {
                Matcher c = CONDITION.matcher(condition);
                if (!c.matches()) {
                    throw new IllegalArgumentException("Cannot parse condition: " + condition);
                }
                String value = c.group(4) != null ? args.next() : c.group(3);
                for (Iterator<Document> it = found.iterator(); it.hasNext();) {
                    String actual = String.valueOf(value(it.next(), c.group(1)));
                    // STARTSWITH adds a trailing slash, so "/a" matches "/a/b" but matches neither
                    // "/a" itself nor "/ab".
                    if ("=".equals(c.group(2)) ? !actual.equals(value) : !actual.startsWith(value.endsWith("/") ? value : value + "/")) {
                        it.remove();
                    }
                }
            }
        }
        return found;
    }

    private static Object value(Document d, String key) {
        switch (key) {
        case "ecm:uuid":
            return d.getId();
        case "ecm:path":
            return d.getPath();
        case "ecm:name":
            return name(d);
        case "ecm:primaryType":
            return d.getType();
        case "ecm:currentLifeCycleState":
            return d.getState();
        default:
            return d.getProperties().get(key);
        }
    }

    private static Map<String, Object> row(Document d, String columns) {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        for (String column : "*".equals(columns) ? SYSTEM : columns.split("\\s*,\\s*")) {
            row.put(column, value(d, column));
        }
        if ("*".equals(columns)) {
            row.putAll(d.getProperties());
        }
        return row;
    }

    @SuppressWarnings("unchecked")
    private static Documents page(List<Document> found, Map<String, Object> p) {
        Comparator<Document> order = null;
        for (String sort : p.get("sortInfo") != null ? (List<String>) p.get("sortInfo") : Collections.<String>emptyList()) {
            final String[] parts = sort.trim().split("\\s+");
            Comparator<Document> next = Comparator.comparing((Document d) -> String.valueOf(value(d, parts[0])));
            next = parts.length > 1 && "DESC".equalsIgnoreCase(parts[1]) ? next.reversed() : next;
            order = order == null ? next : order.thenComparing(next);
        }
        if (order != null) {
            found.sort(order);
        }
        int size = number(p.get("pageSize"), 0);
        // With pageSize 10 and page 2, from is 20 and to is 30, both capped at the list size; a
        // pageSize of zero or less returns everything.
        int from = size > 0 ? Math.min(found.size(), number(p.get("page"), 0) * size) : 0;
        int to = size > 0 ? Math.min(found.size(), from + size) : found.size();
        Documents page = new Documents();
        for (Document d : found.subList(from, to)) {
            page.add(copy(d));
        }
        return page;
    }

    private Blob blob(Object input) {
        if (input instanceof Blob) {
            return (Blob) input;
        }
        Object blob = doc(input).getProperties().get(MAIN_FILE);
        if (blob == null) {
            throw new IllegalArgumentException("Document " + input + " has no file");
        }
        return (Blob) blob;
    }

    private static String baseName(Blob blob) {
        String name = blob.getFileName() != null ? blob.getFileName() : "file";
        return name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    private static Blob pdf(Blob blob) throws Exception {
        PDDocument pdf = new PDDocument();
        try {
            PDPageContentStream text = null;
            float y = 0;
            for (String line : new String(blob.getBytes(), StandardCharsets.UTF_8).split("\r?\n")) {
                if (text == null || y < 50) {
                    if (text != null) {
                        text.endText();
                        text.close();
                    }
                    PDPage page = new PDPage();
                    pdf.addPage(page);
                    text = new PDPageContentStream(pdf, page);
                    text.beginText();
                    text.setFont(PDType1Font.HELVETICA, 11);
                    text.newLineAtOffset(50, 740);
                    y = 740;
                }
                text.showText(line.replace('\t', ' ').replaceAll("[^\\x20-\\x7E\\xA0-\\xFF]", "?"));
                text.newLineAtOffset(0, -14);
                y -= 14;
            }
            text.endText();
            text.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pdf.save(out);
            return new Blob(baseName(blob) + ".pdf", "application/pdf", out.toByteArray());
        } finally {
            pdf.close();
        }
    }

    private static Blob resize(Blob blob, Object maxWidth, Object maxHeight) throws Exception {
        BufferedImage picture = ImageIO.read(blob.getStream());
        if (picture == null) {
            throw new IllegalArgumentException("Not a picture: " + blob.getFileName());
        }
        double scale = Math.min(number(maxWidth, picture.getWidth()) / (double) picture.getWidth(),
                number(maxHeight, picture.getHeight()) / (double) picture.getHeight());
        int width = Math.max(1, (int) Math.round(picture.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(picture.getHeight() * scale));
        BufferedImage resized = new BufferedImage(width, height,
                picture.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = resized.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(picture, 0, 0, width, height, null);
        g.dispose();
        String format = blob.getMimeType() != null && blob.getMimeType().startsWith("image/") ? blob.getMimeType().substring(6) : "png";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(resized, format, out)) {
            throw new IllegalArgumentException("Cannot write a picture as " + format);
        }
        return new Blob(blob.getFileName(), "image/" + format, out.toByteArray());
    }
}
