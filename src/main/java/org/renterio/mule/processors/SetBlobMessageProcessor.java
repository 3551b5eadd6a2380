/*
 * Attaches a blob to a document at a given xpath through the document service, and leaves the
 * event payload as it came in. doProcess converts doc and xpath to String and blob to Blob, using
 * the declared types of the matching placeholder fields. It then calls setBlob inside the module's
 * process template.
 */
package org.renterio.mule.processors;

import java.util.List;

import org.mule.api.MuleEvent;
import org.mule.api.devkit.ProcessAdapter;
import org.mule.api.devkit.ProcessTemplate;
import org.mule.api.processor.MessageProcessor;
import org.mule.security.oauth.callback.ProcessCallback;
import org.renterio.ecm.automation.client.model.Blob;
import org.renterio.mule.BaseDocumentService;

public class SetBlobMessageProcessor extends AbstractConnectedProcessor implements MessageProcessor {

    protected Object doc;
    protected String _docType;

    protected Object blob;
    /**
     * Declaring Blob here means the blob setting is requested as a Blob. The cast that follows
     * throws ClassCastException if anything else comes back.
     */
    protected Blob _blobType;

    protected Object xpath;
    /**
     * Read only by reflection as the String target type for xpath, so the field name must match
     * the string passed to getDeclaredField.
     */
    protected String _xpathType;

    public SetBlobMessageProcessor(String operationName) {
        super(operationName);
    }

    public void setDoc(Object value) {
        this.doc = value;
    }

    public void setBlob(Object value) {
        this.blob = value;
    }

    public void setXpath(Object value) {
        this.xpath = value;
    }

    public MuleEvent doProcess(MuleEvent event) throws Exception {
        Object moduleObject = null;
        try {
            moduleObject = findOrCreate(ProcessAdapter.class, false, event);
            final String _transformedDoc = (String) evaluateAndTransform(getMuleContext(), event,
                    SetBlobMessageProcessor.class.getDeclaredField("_docType").getGenericType(), null, this.doc);
            // Conversion runs in doc, blob, xpath order, and the first failing conversion stops
            // processing before any service call.
            final Blob _transformedBlob = (Blob) evaluateAndTransform(getMuleContext(), event,
                    SetBlobMessageProcessor.class.getDeclaredField("_blobType").getGenericType(), null, this.blob);
            final String _transformedXpath = (String) evaluateAndTransform(getMuleContext(), event,
                    SetBlobMessageProcessor.class.getDeclaredField("_xpathType").getGenericType(), null, this.xpath);
            ProcessTemplate<Object, Object> processTemplate = ((ProcessAdapter<Object>) moduleObject).getProcessTemplate();
            processTemplate.execute(new ProcessCallback<Object, Object>() {
                @Override
                public List<Class<? extends Exception>> getManagedExceptions() {
                    return null;
                }

                public boolean isProtected() {
                    return false;
                }

                @Override
                public Object process(Object object) throws Exception {
                    ((BaseDocumentService) object).setBlob(_transformedDoc, _transformedBlob, _transformedXpath);
                    // The callback returns null and doProcess ignores execute's result, so the
                    // payload stays unchanged.
                    return null;
                }
            }, this, event);
            return event;
        } catch (Exception e) {
            throw e;
        }
    }
}
