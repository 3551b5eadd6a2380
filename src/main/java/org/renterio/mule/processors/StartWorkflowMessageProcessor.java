/*
 * Mule message processor that starts a workflow on a document for each incoming event and puts the
 * outcome into the message payload. Setters store raw configured values, which may be expressions,
 * and doProcess resolves them against the current event. It then hands a callback to the process
 * template of the module object found for the event, and the callback calls startWorkflow on that
 * object as a BaseDocumentService. The metadata methods report no input model and an output model
 * built from Document.
 */
package org.renterio.mule.processors;

import java.util.List;
import java.util.Map;

import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.devkit.ProcessAdapter;
import org.mule.api.devkit.ProcessTemplate;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.processor.MessageProcessor;
import org.mule.common.DefaultResult;
import org.mule.common.Result;
import org.mule.common.metadata.DefaultMetaData;
import org.mule.common.metadata.DefaultPojoMetaDataModel;
import org.mule.common.metadata.DefaultSimpleMetaDataModel;
import org.mule.common.metadata.MetaData;
import org.mule.common.metadata.MetaDataModel;
import org.mule.common.metadata.OperationMetaDataEnabled;
import org.mule.common.metadata.datatype.DataType;
import org.mule.common.metadata.datatype.DataTypeFactory;
import org.mule.security.oauth.callback.ProcessCallback;
import org.renterio.ecm.automation.client.model.Document;
import org.renterio.mule.BaseDocumentService;

/**
 * Message processor starting a workflow on a document, with optional workflow variables.
 */
public class StartWorkflowMessageProcessor extends AbstractConnectedProcessor implements MessageProcessor,
        OperationMetaDataEnabled {

    /**
     * The document reference, either an id or a path.
     */
    protected Object docRef;
    /**
     * Never assigned; only its declared type String is read by reflection in doProcess as the
     * target type for converting docRef, so renaming it makes getDeclaredField throw.
     */
    protected String _docRefType;

    /**
     * The id of the workflow to start.
     */
    protected Object workflowId;
    protected String _workflowIdType;

    /**
     * Start flag passed to the workflow operation.
     */
    protected Object start;
    /**
     * Declared boolean, so its reflected type drives conversion of start; the converted value is
     * then cast to Boolean.
     */
    protected boolean _startType;

    /**
     * Variables of the workflow to be started.
     */
    protected Object wfVars;
    /**
     * Its generic type Map<String, Object> is kept by getGenericType, so the conversion can target
     * the parameterized map rather than a raw Map.
     */
    protected Map<String, Object> _wfVarsType;

    public StartWorkflowMessageProcessor(String operationName) {
        super(operationName);
    }

    public void initialise() throws InitialisationException {
    }

    @Override
    public void start() throws MuleException {
        super.start();
    }

    @Override
    public void stop() throws MuleException {
        super.stop();
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    public void setWfVars(Object value) {
        this.wfVars = value;
    }

    public void setDocRef(Object value) {
        this.docRef = value;
    }

    public void setStart(Object value) {
        this.start = value;
    }

    public void setWorkflowId(Object value) {
        this.workflowId = value;
    }

    /**
     * Evaluates all four parameters before the workflow call, so a failed conversion or a missing
     * type field stops processing before the service is reached.
     */
    public MuleEvent doProcess(MuleEvent event) throws Exception {
        Object moduleObject = null;
        try {
            moduleObject = findOrCreate(ProcessAdapter.class, false, event);
            // The casts assume the conversion returned the type named by the matching underscore
            // field; any other type raises ClassCastException here.
            String _transformedDocRef = (String) evaluateAndTransform(getMuleContext(), event,
                    StartWorkflowMessageProcessor.class.getDeclaredField("_docRefType").getGenericType(), null, docRef);
            String _transformedWorkflowId = (String) evaluateAndTransform(getMuleContext(), event,
                    StartWorkflowMessageProcessor.class.getDeclaredField("_workflowIdType").getGenericType(), null,
                    workflowId);
            Boolean _transformedStart = (Boolean) evaluateAndTransform(getMuleContext(), event,
                    StartWorkflowMessageProcessor.class.getDeclaredField("_startType").getGenericType(), null, start);
            Map<String, Object> _transformedWfVars = (Map<String, Object>) evaluateAndTransform(getMuleContext(),
                    event,
                    StartWorkflowMessageProcessor.class.getDeclaredField("_wfVarsType").getGenericType(), null,
                    wfVars);

            // Assumes the module object found for the event is a ProcessAdapter; the template
            // decides how and with which object the callback runs.
            ProcessTemplate<Object, Object> processTemplate = ((ProcessAdapter<Object>) moduleObject).getProcessTemplate();

            // The converted locals are captured by the anonymous callback, which is why each is
            // assigned once and not reused.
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
                    // The object supplied by the template must be a BaseDocumentService, or this
                    // cast fails inside the template's execution.
                    return ((BaseDocumentService) object).startWorkflow(_transformedDocRef,
                            _transformedWorkflowId, _transformedStart, _transformedWfVars);
                }
            }, this, event);

            // Replaces the existing payload in place and returns the same event instead of
            // building a new one.
            event.getMessage().setPayload(resultPayload);

            return event;
        } catch (Exception e) {
            throw e;
        }
    }

    public Result<MetaData> getInputMetaData() {
        // Succeeds with null metadata, meaning no input model is declared.
        return new DefaultResult<MetaData>(null, Result.Status.SUCCESS);
    }

    public Result<MetaData> getOutputMetaData(MetaData inputMetadata) {
        return new DefaultResult<MetaData>(
                new DefaultMetaData(getPojoOrSimpleModel(Document.class)));
    }

    /**
     * Uses a POJO model when the factory classifies the class as POJO, and otherwise a simple
     * model of the reported data type.
     */
    private MetaDataModel getPojoOrSimpleModel(Class clazz) {
        final DataType dataType = DataTypeFactory.getInstance().getDataType(clazz);
        if (DataType.POJO.equals(dataType)) {
            return new DefaultPojoMetaDataModel(clazz);
        }
        return new DefaultSimpleMetaDataModel(dataType);
    }

}
