/*
 * Exercises the flows that carry file content. They convert between files, streams, byte arrays,
 * strings, blobs, documents and maps; attach, read and remove blobs on a document; import files
 * into a folder; run server operations by id; convert text to PDF; and resize pictures. png and
 * file make the test input on the fly. importInto sends a blob through the import-file flow with
 * the target path as a message property, which run cannot do because it only sets flow variables.
 * PDFBox and ImageIO read the outputs back to check their content.
 */
package org.renterio.mule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.MessageExchangePattern;
import org.mule.api.MuleEvent;
import org.mule.construct.Flow;
import org.mule.transport.NullPayload;
import org.renterio.ecm.automation.client.model.Blob;
import org.renterio.ecm.automation.client.model.Document;
import org.renterio.mule.blob.RenterioBlob;

public class FileJobsTest extends MuleFlowTestCase {

    /**
     * Encodes a blank RGB image of the given size as PNG bytes, so tests can check MIME detection
     * and resizing without fixture files.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private File file(String name, byte[] bytes) throws Exception {
        // Each call uses a new temporary directory, so the same name, such as a.txt, can be
        // written again with other content without clashing; the files are not deleted afterwards.
        File file = new File(Files.createTempDirectory("test").toFile(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private Document importInto(String path, Blob blob, boolean overwrite) throws Exception {
        Flow flow = (Flow) muleContext.getRegistry().lookupFlowConstruct("import-file");
        // The map passed here becomes a property of the message, while overwrite is set separately
        // as a flow variable.
        MuleEvent event = new DefaultMuleEvent(new DefaultMuleMessage(blob, Collections.<String, Object>singletonMap("path", path),
                null, null, muleContext), MessageExchangePattern.REQUEST_RESPONSE, flow);
        event.setFlowVariable("overwrite", overwrite);
        return (Document) flow.process(event).getMessage().getPayload();
    }

    @Test
    public void transformersConvertFilesBlobsAndDocuments() throws Exception {
        File text = file("hello.txt", "hello".getBytes());
        RenterioBlob fromFile = (RenterioBlob) run("file-to-blob", text);
        assertEquals("hello.txt", fromFile.getFileName());
        assertEquals("text/plain", fromFile.getMimeType());
        FileInputStream stream = new FileInputStream(text);
        // Reading from a stream must close it afterwards, which the closed channel shows.
        assertArrayEquals("hello".getBytes(), ((Blob) run("file-to-blob", stream)).getBytes());
        assertFalse(stream.getChannel().isOpen());
        // For raw bytes the MIME type has to come from the content, here PNG bytes.
        assertEquals("image/png", ((Blob) run("file-to-blob", png(2, 2))).getMimeType());
        assertArrayEquals("hi".getBytes(), ((Blob) run("string-to-blob", "hi")).getBytes());
        File back = (File) run("blob-to-file", fromFile);
        assertEquals("hello.txt", back.getName());
        assertEquals("hello", new String(Files.readAllBytes(back.toPath())));
        // A file name with a directory part keeps only its last segment, and the file is written
        // into a directory whose name starts with renterio.
        File named = (File) run("blob-to-file", new RenterioBlob("reports/q1.txt", null, "q".getBytes()));
        assertEquals("q1.txt", named.getName());
        assertTrue(named.getParentFile().getName().startsWith("renterio"));
        Document note = create(create("/", "Folder", null), "Note", "n");
        Map<?, ?> map = (Map<?, ?>) run("document-to-map", note);
        assertEquals(note.getPath(), map.get("path"));
        assertEquals("n", map.get("dc:title"));
        // Removing /n from the note's path gives the folder's path, because the folder's random
        // UUID name holds only hex digits and dashes. The note is the folder's only child, so the
        // list holds just its one map.
        List<?> maps = (List<?>) run("documents-to-list-of-map", run("get-children", note.getPath().replace("/n", "")));
        assertEquals(Collections.singletonList(map), maps);
    }

    @Test
    public void setsGetsAndRemovesBlobs() throws Exception {
        Document note = create(create("/", "Folder", null), "Note", "n");
        run("set-blob", run("string-to-blob", "main"), "doc", note.getId());
        // The second blob goes to files:other; without an xpath a blob goes to the document's main
        // file.
        run("set-blob", run("string-to-blob", "other"), "doc", note.getId(), "xpath", "files:other");
        assertArrayEquals("main".getBytes(), ((Blob) run("get-blob", note.getId())).getBytes());
        assertArrayEquals("other".getBytes(), ((Blob) run("get-blob", note.getId(), "xpath", "files:other")).getBytes());
        // Removing without an xpath clears only the main file: reading it then gives Mule's
        // NullPayload, while files:other stays untouched.
        run("remove-blob", note.getId());
        assertEquals(NullPayload.getInstance(), run("get-blob", note.getId()));
        assertArrayEquals("other".getBytes(), ((Blob) run("get-blob", note.getId(), "xpath", "files:other")).getBytes());
    }

    @Test
    public void importsFilesAndPictures() throws Exception {
        Document folder = create("/", "Folder", null);
        // An image MIME type makes the import a Picture; other types make a File.
        Document picture = importInto(folder.getPath(), (RenterioBlob) run("file-to-blob", file("p.png", png(3, 3))), false);
        assertEquals("Picture", picture.getType());
        assertEquals(folder.getPath() + "/p.png", picture.getPath());
        Document file = importInto(folder.getPath(), (RenterioBlob) run("file-to-blob", file("a.txt", "one".getBytes())), false);
        assertEquals("File", file.getType());
        // With overwrite, a file of the same name in the folder gets the new content and keeps its
        // id.
        Document replaced = importInto(folder.getPath(), (RenterioBlob) run("file-to-blob", file("a.txt", "two".getBytes())), true);
        assertEquals(file.getId(), replaced.getId());
        assertArrayEquals("two".getBytes(), ((Blob) run("get-blob", file.getId())).getBytes());
        // Without overwrite, the same name yields a new document beside the old one.
        Document added = importInto(folder.getPath(), (RenterioBlob) run("file-to-blob", file("a.txt", "three".getBytes())), false);
        assertNotEquals(file.getId(), added.getId());
        // The directory part of the blob's file name is dropped, so the document is named b.txt
        // directly inside the folder.
        assertEquals(folder.getPath() + "/b.txt", importInto(folder.getPath(), new RenterioBlob("reports/b.txt", null, "b".getBytes()), false).getPath());
    }

    @Test
    public void runsOperationsById() throws Exception {
        Document note = create(create("/", "Folder", null), "Note", "n");
        // run-operation calls a server operation by its id with the flow variables as parameters,
        // here to set the life cycle state.
        assertEquals("obsolete", ((Document) run("run-operation", note.getId(), "operation", "Document.SetLifeCycle", "value", "obsolete")).getState());
        run("set-blob", run("string-to-blob", "bytes"), "doc", note.getId());
        assertArrayEquals("bytes".getBytes(), IOUtils.toByteArray((InputStream) run("get-as-stream", note.getPath())));
        assertArrayEquals("bytes".getBytes(), ((Blob) run("get-as-blob", note.getPath())).getBytes());
    }

    @Test
    public void convertsTextToPdfAndResizesPictures() throws Exception {
        Document note = create(create("/", "Folder", null), "Note", "n");
        run("set-blob", run("string-to-blob", "Hello PDF\nsecond line"), "doc", note.getId());
        // Converts once from a document whose main file holds the text and once from a blob
        // directly; both must give a PDF whose text contains both lines.
        for (Object blobOrDoc : new Object[] { note.getPath(), run("string-to-blob", "Hello PDF\nsecond line") }) {
            Blob pdf = (Blob) run("blob-to-pdf", blobOrDoc);
            assertEquals("application/pdf", pdf.getMimeType());
            PDDocument document = PDDocument.load(pdf.getBytes());
            assertTrue(new PDFTextStripper().getText(document).contains("Hello PDF\nsecond line"));
            document.close();
        }
        // A 200 by 100 picture comes back at 40 by 20, one fifth in each direction, so the 2:1
        // ratio is kept.
        BufferedImage resized = ImageIO.read(((Blob) run("resize-picture", run("file-to-blob", png(200, 100)))).getStream());
        assertEquals(40, resized.getWidth());
        assertEquals(20, resized.getHeight());
    }
}
