/*
 * Runs the completeTask call of BaseDocumentService as a Mule message processor. Three configured
 * values are stored raw through setters and evaluated against each incoming event in doProcess.
 * Each is cast to String and handed to the service inside a process template taken from the module
 * object, and the service's result replaces the message payload. For metadata it reports no input
 * description and an output model built from Document.
 */
package org.renterio.mule.processors;

import java.util.List;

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

public class CompleteTaskMessageProcessor extends AbstractConnectedProcessor implements MessageProcessor, OperationMetaDataEnabled {

    /**
     * docRef, comment and status hold the configured values as set, before any evaluation; each
     * underscore companion field is there for its declared type, which doProcess reads by
     * reflection as the evaluation target.
     */
    protected Object docRef;
    protected String _docRefType;

    protected Object comment;
    protected String _commentType;

    protected Object status;
    protected String _statusType;

    public CompleteTaskMessageProcessor(String operationName) {
        super(operationName);
    }

    /**
     * Nothing is prepared here; all evaluation happens per event in doProcess.
     */
    public void initialise() throws InitialisationException {
    }

    /**
     * start, stop and dispose only delegate to the parent lifecycle.
     */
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

    /**
     * Set docRef
     *
     * @param value Value to set
     */
    public void setDocRef(Object value) {
        this.docRef = value;
    }

    /**
     * Set status
     *
     * @param value Value to set
     */
    public void setStatus(Object value) {
        this.status = value;
    }

    /**
     * Set comment
     *
     * @param value Value to set
     */
    public void setComment(Object value) {
        this.comment = value;
    }

    /**
     * The module object is looked up first, so if that lookup throws, no value is evaluated and
     * the service is not called.
     */
    public MuleEvent doProcess(MuleEvent event) throws Exception {
        Object moduleObject = null;
        try {
            moduleObject = findOrCreate(ProcessAdapter.class, false, event);

            // Each raw value is evaluated against this event with the String type read from its
            // companion field. A result that is not a String makes the cast throw
            // ClassCastException before the service runs.
            final String _transformedDocRef = (String) evaluateAndTransform(getMuleContext(), event, CompleteTaskMessageProcessor.class.getDeclaredField("_docRefType").getGenericType(), null, docRef);
            final String _transformedComment = (String) evaluateAndTransform(getMuleContext(), event, CompleteTaskMessageProcessor.class.getDeclaredField("_commentType").getGenericType(), null, comment);
            final String _transformedStatus = (String) evaluateAndTransform(getMuleContext(), event, CompleteTaskMessageProcessor.class.getDeclaredField("_statusType").getGenericType(), null, status);

            // The module object must implement ProcessAdapter or this cast throws; its template
            // then runs the callback below, given this processor and the event.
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
                    // The template supplies the object to call, which must be a
                    // BaseDocumentService. The evaluated values are captured as final locals and
                    // passed in the order docRef, comment, status.
                    return ((BaseDocumentService) object).completeTask(_transformedDocRef, _transformedComment, _transformedStatus);
                }
            }, this, event);
            // The service result becomes the new payload and the same event object is returned, so
            // later processors see the result in place of the old payload.
            event.getMessage().setPayload(resultPayload);
            return event;
        } catch (Exception e) {
            throw e;
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public Result<MetaData> getInputMetaData() {
        // Input metadata is a success result carrying null, so no input structure is described.
        return (Result<MetaData>) new DefaultResult(null, DefaultResult.Status.SUCCESS);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public Result<MetaData> getOutputMetaData(MetaData inputMetadata) {
        // Output metadata is always built from Document, whatever input metadata is passed in.
        return new DefaultResult(new DefaultMetaData(getPojoOrSimpleModel(Document.class)));
    }

    /**
     * Returns a POJO model when DataTypeFactory classifies the class as POJO, and a simple model
     * of the reported data type otherwise.
     */
    private MetaDataModel getPojoOrSimpleModel(Class clazz) {
        DataType dataType = DataTypeFactory.getInstance().getDataType(clazz);
        if (DataType.POJO.equals(dataType)) {
            return new DefaultPojoMetaDataModel(clazz);
        } else {
            return new DefaultSimpleMetaDataModel(dataType);
        }
    }
}
