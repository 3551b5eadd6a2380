/*
 * Sets one property of a document to a string value through the document service, and replaces the
 * event payload with the service's result. Doc, key and value are each converted to String, using
 * the declared type of their placeholder fields. The call then runs inside the module's process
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

public class SetPropertyMessageProcessor extends AbstractConnectedProcessor implements MessageProcessor {

    protected Object doc;
    protected String _docType;

    protected Object key;
    protected String _keyType;

    /**
     * Raw value setting. The setter's parameter is also named value, which is why setValue assigns
     * through this.
     */
    protected Object value;
    /**
     * Declared String, so the property value reaches setProperty as a String or null.
     */
    protected String _valueType;

    public SetPropertyMessageProcessor(String operationName) {
        super(operationName);
    }

    public void setDoc(Object value) {
        this.doc = value;
    }

    public void setKey(Object value) {
        this.key = value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public MuleEvent doProcess(MuleEvent event) throws Exception {
        Object moduleObject = null;
        try {
            moduleObject = findOrCreate(ProcessAdapter.class, false, event);
            final String _transformedDoc = (String) evaluateAndTransform(getMuleContext(), event,
                    SetPropertyMessageProcessor.class.getDeclaredField("_docType").getGenericType(), null, this.doc);
            final String _transformedKey = (String) evaluateAndTransform(getMuleContext(), event,
                    SetPropertyMessageProcessor.class.getDeclaredField("_keyType").getGenericType(), null, this.key);
            // The three conversions run in doc, key, value order, each reading its type field by
            // name. Renaming a placeholder field breaks the lookup with NoSuchFieldException at
            // run time.
            final String _transformedValue = (String) evaluateAndTransform(getMuleContext(), event,
                    SetPropertyMessageProcessor.class.getDeclaredField("_valueType").getGenericType(), null, this.value);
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
                    return ((BaseDocumentService) object).setProperty(_transformedDoc, _transformedKey, _transformedValue);
                }
            }, this, event);
            // The service result replaces the payload before the same event object is returned.
            event.getMessage().setPayload(resultPayload);
            return event;
        } catch (Exception e) {
            throw e;
        }
    }
}
