/*
 * Sets the state of the document named by the evaluated doc setting to the evaluated state name
 * through the document service, then sets the service's result as the event payload. Doc and state
 * are converted to String before the call, which runs as a callback inside the module's process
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

public class SetStateMessageProcessor extends AbstractConnectedProcessor implements MessageProcessor {

    protected Object doc;
    protected String _docType;

    protected Object state;
    /**
     * Only the declared String type is used, read by reflection when state is converted.
     */
    protected String _stateType;

    public SetStateMessageProcessor(String operationName) {
        super(operationName);
    }

    public void setDoc(Object value) {
        this.doc = value;
    }

    public void setState(Object value) {
        this.state = value;
    }

    public MuleEvent doProcess(MuleEvent event) throws Exception {
        Object moduleObject = null;
        try {
            moduleObject = findOrCreate(ProcessAdapter.class, false, event);
            final String _transformedDoc = (String) evaluateAndTransform(getMuleContext(), event,
                    SetStateMessageProcessor.class.getDeclaredField("_docType").getGenericType(), null, this.doc);
            // The state is converted after the document, and both must succeed before setState is
            // called.
            final String _transformedState = (String) evaluateAndTransform(getMuleContext(), event,
                    SetStateMessageProcessor.class.getDeclaredField("_stateType").getGenericType(), null, this.state);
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
                    // The callback's object is cast to BaseDocumentService, so the module's
                    // process template must hand over such an instance.
                    return ((BaseDocumentService) object).setState(_transformedDoc, _transformedState);
                }
            }, this, event);
            // The incoming event is reused, with its payload replaced by setState's result.
            event.getMessage().setPayload(resultPayload);
            return event;
        } catch (Exception e) {
            throw e;
        }
    }
}
