/*
 * Resolves doc and name to Strings against the current event and passes them to getChild on the
 * service object that the module's process template gives its callback. The module object comes
 * from findOrCreate and is cast to ProcessAdapter for that template. The getChild result replaces
 * the message payload, and the event is returned.
 */
package org.renterio.mule.processors;

import java.util.List;

import org.mule.api.MuleEvent;
import org.mule.api.devkit.ProcessAdapter;
import org.mule.api.devkit.ProcessTemplate;
import org.mule.api.processor.MessageProcessor;
import org.mule.security.oauth.callback.ProcessCallback;
import org.renterio.mule.BaseDocumentService;

public class GetChildMessageProcessor extends AbstractConnectedProcessor implements MessageProcessor {

    protected Object doc;
    protected String _docType;

    /**
     * This holds the raw configured value. Its String target type comes from the _nameType field
     * by reflection when doProcess runs.
     */
    protected Object name;
    protected String _nameType;

    public GetChildMessageProcessor(String operationName) {
        super(operationName);
    }

    public void setDoc(Object value) {
        this.doc = value;
    }

    public void setName(Object value) {
        this.name = value;
    }

    public MuleEvent doProcess(MuleEvent event) throws Exception {
        Object moduleObject = null;
        try {
            moduleObject = findOrCreate(ProcessAdapter.class, false, event);
            final String _transformedDoc = (String) evaluateAndTransform(getMuleContext(), event,
                    GetChildMessageProcessor.class.getDeclaredField("_docType").getGenericType(), null, this.doc);
            // name is resolved after doc. Each is cast to String, so an evaluation result of
            // another type fails with ClassCastException before the template runs.
            final String _transformedName = (String) evaluateAndTransform(getMuleContext(), event,
                    GetChildMessageProcessor.class.getDeclaredField("_nameType").getGenericType(), null, this.name);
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
                    return ((BaseDocumentService) object).getChild(_transformedDoc, _transformedName);
                }
            }, this, event);
            // The result of getChild, whatever its type, is stored as the payload.
            event.getMessage().setPayload(resultPayload);
            return event;
        } catch (Exception e) {
            throw e;
        }
    }
}
