/*
 * Resolves three configured values against the event (operationId as a String, input as an Object,
 * params as a Map) and passes them to getAsStream on the connector object that the process
 * template supplies to its callback. The module object is looked up through the connection manager
 * class with the flag true, not through ProcessAdapter, and is then cast to ProcessAdapter for its
 * template. The stream result becomes the message payload.
 */
package org.renterio.mule.processors;

import java.util.List;
import java.util.Map;

import org.mule.api.MuleEvent;
import org.mule.api.devkit.ProcessAdapter;
import org.mule.api.devkit.ProcessTemplate;
import org.mule.api.processor.MessageProcessor;
import org.mule.security.oauth.callback.ProcessCallback;
import org.renterio.mule.RenterioConnector;
import org.renterio.mule.connectivity.RenterioConnectorConnectionManager;

public class GetAsStreamMessageProcessor extends AbstractConnectedProcessor implements MessageProcessor {

    protected Object operationId;
    protected String _operationIdType;

    protected Object input;
    /**
     * Object is the reflected target type here, so input passes through evaluation with no String
     * conversion or cast.
     */
    protected Object _inputType;

    protected Object params;
    /**
     * Reflection reads this field's full generic type, Map<String, Object>, as the target type
     * when params is resolved.
     */
    protected Map<String, Object> _paramsType;

    public GetAsStreamMessageProcessor(String operationName) {
        super(operationName);
    }

    public void setOperationId(Object value) {
        this.operationId = value;
    }

    public void setInput(Object value) {
        this.input = value;
    }

    public void setParams(Object value) {
        this.params = value;
    }

    public MuleEvent doProcess(MuleEvent event) throws Exception {
        Object moduleObject = null;
        try {
            // This cast to ProcessAdapter further down depends on the connection-manager lookup
            // returning an object of that type; any other object fails with ClassCastException.
            moduleObject = findOrCreate(RenterioConnectorConnectionManager.class, true, event);
            final String _transformedOperationId = (String) evaluateAndTransform(getMuleContext(), event,
                    GetAsStreamMessageProcessor.class.getDeclaredField("_operationIdType").getGenericType(), null, this.operationId);
            final Object _transformedInput = (Object) evaluateAndTransform(getMuleContext(), event,
                    GetAsStreamMessageProcessor.class.getDeclaredField("_inputType").getGenericType(), null, this.input);
            final Map<String, Object> _transformedParams = (Map<String, Object>) evaluateAndTransform(getMuleContext(), event,
                    GetAsStreamMessageProcessor.class.getDeclaredField("_paramsType").getGenericType(), null, this.params);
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
                    return ((RenterioConnector) object).getAsStream(_transformedOperationId, _transformedInput, _transformedParams);
                }
            }, this, event);
            // Whatever getAsStream returned is set as the payload on the incoming event, which is
            // then returned.
            event.getMessage().setPayload(resultPayload);
            return event;
        } catch (Exception e) {
            throw e;
        }
    }
}
