/*
 * Resolves doc to a String against the event and passes it to lock on the service object that the
 * module's process template supplies to its callback. findOrCreate returns the module object,
 * which is cast to ProcessAdapter for the template. The value lock returns replaces the message
 * payload.
 */
package org.renterio.mule.processors;

import java.util.List;

import org.mule.api.MuleEvent;
import org.mule.api.devkit.ProcessAdapter;
import org.mule.api.devkit.ProcessTemplate;
import org.mule.api.processor.MessageProcessor;
import org.mule.security.oauth.callback.ProcessCallback;
import org.renterio.mule.BaseDocumentService;

public class LockMessageProcessor extends AbstractConnectedProcessor implements MessageProcessor {

    protected Object doc;
    protected String _docType;

    public LockMessageProcessor(String operationName) {
        super(operationName);
    }

    /**
     * This holds the raw configured value until doProcess resolves it against the current event.
     */
    public void setDoc(Object value) {
        this.doc = value;
    }

    public MuleEvent doProcess(MuleEvent event) throws Exception {
        Object moduleObject = null;
        try {
            moduleObject = findOrCreate(ProcessAdapter.class, false, event);
            // The value is evaluated with the String type reflected from _docType and captured as
            // a final local so the anonymous callback can use it.
            final String _transformedDoc = (String) evaluateAndTransform(getMuleContext(), event,
                    LockMessageProcessor.class.getDeclaredField("_docType").getGenericType(), null, this.doc);
            ProcessTemplate<Object, Object> processTemplate = ((ProcessAdapter<Object>) moduleObject).getProcessTemplate();
            Object resultPayload = processTemplate.execute(new ProcessCallback<Object, Object>() {
                @Override
                public List<Class<? extends Exception>> getManagedExceptions() {
                    return null;
                }

                public boolean isProtected() {
                    return false;
                }

                @Override
                public Object process(Object object) throws Exception {
                    return ((BaseDocumentService) object).lock(_transformedDoc);
                }
            }, this, event);
            // The result of lock becomes the payload of the same event that is returned.
            event.getMessage().setPayload(resultPayload);
            return event;
        } catch (Exception e) {
            throw e;
        }
    }
}
