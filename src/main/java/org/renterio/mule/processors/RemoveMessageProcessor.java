/*
 * Removes the document named by the evaluated doc setting through a document service, and leaves
 * the event's payload as it came in. doProcess finds the module object and converts doc to a
 * String. It then runs the removal as a callback inside the module's process template.
 */
package org.renterio.mule.processors;

import java.util.List;

import org.mule.api.MuleEvent;
import org.mule.api.devkit.ProcessAdapter;
import org.mule.api.devkit.ProcessTemplate;
import org.mule.api.processor.MessageProcessor;
import org.mule.security.oauth.callback.ProcessCallback;
import org.renterio.mule.BaseDocumentService;

public class RemoveMessageProcessor extends AbstractConnectedProcessor implements MessageProcessor {

    /**
     * Raw doc setting as configured. It is passed to evaluateAndTransform on each doProcess call
     * rather than used directly.
     */
    protected Object doc;
    /**
     * Only its declared type matters. doProcess reads it by reflection as the String target type
     * for doc, so renaming it makes getDeclaredField throw NoSuchFieldException.
     */
    protected String _docType;

    public RemoveMessageProcessor(String operationName) {
        super(operationName);
    }

    public void setDoc(Object value) {
        this.doc = value;
    }

    public MuleEvent doProcess(MuleEvent event) throws Exception {
        Object moduleObject = null;
        try {
            moduleObject = findOrCreate(ProcessAdapter.class, false, event);
            final String _transformedDoc = (String) evaluateAndTransform(getMuleContext(), event,
                    RemoveMessageProcessor.class.getDeclaredField("_docType").getGenericType(), null, this.doc);
            // The module object must implement ProcessAdapter, or this cast throws
            // ClassCastException.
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
                    ((BaseDocumentService) object).remove(_transformedDoc);
                    return null;
                }
            }, this, event);
            // The callback returns null and execute's result is discarded, so the incoming event
            // continues with its original payload.
            return event;
        } catch (Exception e) {
            throw e;
        }
    }
}
