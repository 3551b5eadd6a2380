/*
 * Removes one property, named by the evaluated key, from the document named by the evaluated doc,
 * and replaces the event payload with whatever the document service returns. Both settings are
 * converted to String before the call, which runs as a callback inside the module's process
 * template.
 */
package org.renterio.mule.processors;

import java.util.List;

import org.mule.api.MuleEvent;
import org.mule.api.devkit.ProcessAdapter;
import org.mule.api.devkit.ProcessTemplate;
import org.mule.api.processor.MessageProcessor;
import org.mule.security.oauth.callback.ProcessCallback;
import org.renterio.mule.BaseDocumentService;

public class RemovePropertyMessageProcessor extends AbstractConnectedProcessor implements MessageProcessor {

    protected Object doc;
    protected String _docType;

    protected Object key;
    /**
     * Only its declared type is used. doProcess reads it by reflection as the conversion target
     * for key, so it must keep the name _keyType.
     */
    protected String _keyType;

    public RemovePropertyMessageProcessor(String operationName) {
        super(operationName);
    }

    public void setDoc(Object value) {
        this.doc = value;
    }

    public void setKey(Object value) {
        this.key = value;
    }

    public MuleEvent doProcess(MuleEvent event) throws Exception {
        Object moduleObject = null;
        try {
            moduleObject = findOrCreate(ProcessAdapter.class, false, event);
            // Doc is converted before key, and a failure in either conversion throws before the
            // service is reached.
            final String _transformedDoc = (String) evaluateAndTransform(getMuleContext(), event,
                    RemovePropertyMessageProcessor.class.getDeclaredField("_docType").getGenericType(), null, this.doc);
            final String _transformedKey = (String) evaluateAndTransform(getMuleContext(), event,
                    RemovePropertyMessageProcessor.class.getDeclaredField("_keyType").getGenericType(), null, this.key);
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
                    // The two converted strings are final locals, which lets the anonymous
                    // callback read them; the document comes first and the key second.
                    return ((BaseDocumentService) object).removeProperty(_transformedDoc, _transformedKey);
                }
            }, this, event);
            // The service result is set as the payload without any check.
            event.getMessage().setPayload(resultPayload);
            return event;
        } catch (Exception e) {
            throw e;
        }
    }
}
