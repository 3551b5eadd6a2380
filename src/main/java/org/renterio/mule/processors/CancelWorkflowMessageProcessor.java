/*
 * Resolves the configured workflow instance id to a String for the current event, then runs a
 * process-template callback that calls cancelWorkflow on the supplied object. The template is
 * reached by finding the module object with the flag false and casting it to ProcessAdapter.
 * Because the result of execute is discarded, the message payload stays as it was, and the
 * incoming event is returned unchanged apart from any side effects of the call.
 */
package org.renterio.mule.processors;

import java.util.List;

import org.mule.api.MuleEvent;
import org.mule.api.devkit.ProcessAdapter;
import org.mule.api.devkit.ProcessTemplate;
import org.mule.api.processor.MessageProcessor;
import org.mule.security.oauth.callback.ProcessCallback;
import org.renterio.mule.BaseDocumentService;

public class CancelWorkflowMessageProcessor extends AbstractConnectedProcessor implements MessageProcessor {

    protected Object workflowInstanceId;
    protected String _workflowInstanceIdType;

    public CancelWorkflowMessageProcessor(String operationName) {
        super(operationName);
    }

    /**
     * This stores the raw configured value; doProcess resolves it again against each event it
     * handles.
     */
    public void setWorkflowInstanceId(Object value) {
        this.workflowInstanceId = value;
    }

    public MuleEvent doProcess(MuleEvent event) throws Exception {
        Object moduleObject = null;
        try {
            moduleObject = findOrCreate(ProcessAdapter.class, false, event);
            final String _transformedWorkflowInstanceId = (String) evaluateAndTransform(getMuleContext(), event,
                    CancelWorkflowMessageProcessor.class.getDeclaredField("_workflowInstanceIdType").getGenericType(), null, this.workflowInstanceId);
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
                    ((BaseDocumentService) object).cancelWorkflow(_transformedWorkflowInstanceId);
                    // Returning null is harmless here because doProcess ignores the template's
                    // result and never sets the payload.
                    return null;
                }
            }, this, event);
            return event;
        } catch (Exception e) {
            throw e;
        }
    }
}
