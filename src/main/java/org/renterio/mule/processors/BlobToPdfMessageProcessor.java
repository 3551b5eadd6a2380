/*
 * Resolves the configured blobOrDoc value against the event and passes it to blobToPdf on the
 * object that the module's process template hands to its callback. doProcess first finds the
 * module object and casts it to ProcessAdapter to get that template. Whatever blobToPdf returns
 * replaces the message payload, and the same event is returned to the flow.
 */
package org.renterio.mule.processors;

import java.util.List;

import org.mule.api.MuleEvent;
import org.mule.api.devkit.ProcessAdapter;
import org.mule.api.devkit.ProcessTemplate;
import org.mule.api.processor.MessageProcessor;
import org.mule.security.oauth.callback.ProcessCallback;
import org.renterio.mule.BaseDocumentService;

public class BlobToPdfMessageProcessor extends AbstractConnectedProcessor implements MessageProcessor {

    protected Object blobOrDoc;
    /**
     * Only the declared type of this field is read, by reflection, as the target type for
     * resolving blobOrDoc; that type is Object, so the resolved value reaches the callback without
     * a String cast.
     */
    protected Object _blobOrDocType;

    public BlobToPdfMessageProcessor(String operationName) {
        super(operationName);
    }

    public void setBlobOrDoc(Object value) {
        this.blobOrDoc = value;
    }

    public MuleEvent doProcess(MuleEvent event) throws Exception {
        Object moduleObject = null;
        try {
            moduleObject = findOrCreate(ProcessAdapter.class, false, event);
            // The value is resolved before the template runs, and it is held in a final local so
            // the anonymous callback can capture it.
            final Object _transformedBlobOrDoc = (Object) evaluateAndTransform(getMuleContext(), event,
                    BlobToPdfMessageProcessor.class.getDeclaredField("_blobOrDocType").getGenericType(), null, this.blobOrDoc);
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
                    return ((BaseDocumentService) object).blobToPdf(_transformedBlobOrDoc);
                }
            }, this, event);
            event.getMessage().setPayload(resultPayload);
            return event;
        } catch (Exception e) {
            throw e;
        }
    }
}
