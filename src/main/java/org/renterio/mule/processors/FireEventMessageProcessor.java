/*
 * Fires a named event on a document for each Mule event and leaves the message payload as it was.
 * doProcess resolves the configured event name and document reference to strings. It then runs a
 * callback through the module's process template that calls fireEvent on a BaseDocumentService.
 * The output metadata is built from void, in line with the callback's null return.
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
import org.renterio.mule.BaseDocumentService;

/**
 * Fire an event on a document
 * 
 * {@sample.xml ../../../doc/renterio-connector.xml.sample renterio:event-fire}
 * 
 */
public class FireEventMessageProcessor extends AbstractConnectedProcessor implements MessageProcessor, OperationMetaDataEnabled {

    /**
     * Name of the event to fire
     * 
     */
    protected Object event;

    /**
     * Only its declared type, String, is used, because doProcess looks it up by name to convert
     * the event value, so renaming it breaks that lookup.
     */
    protected String _eventType;

    /**
     * Id of the document or its path
     * 
     */
    protected Object doc;

    /**
     * Read reflectively by name so the doc value is converted to String, and it must keep this
     * name.
     */
    protected String _docType;

    public FireEventMessageProcessor(String operationName) {
        super(operationName);
    }

    /**
     * Empty, since both arguments are resolved per event in doProcess.
     */
    public void initialise() throws InitialisationException {}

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
     * Stores the configured event name. Inside doProcess this field is shadowed by the MuleEvent
     * parameter of the same name.
     */
    public void setEvent(Object value) {
        this.event = value;
    }

    public void setDoc(Object value) {
        this.doc = value;
    }

    /**
     * Process data
     * 
     */
    public MuleEvent doProcess(MuleEvent event) throws Exception {
        Object moduleObject = null;
        try {
            // The module object must be a ProcessAdapter, because it is cast to one to reach the
            // process template.
            moduleObject = findOrCreate(ProcessAdapter.class, false, event);

            // this.event must stay qualified, because a bare event here is the MuleEvent parameter
            // rather than the configured event name.
            String _transformedEvent = (String) evaluateAndTransform(getMuleContext(),
                    event,
                    FireEventMessageProcessor.class.getDeclaredField("_eventType").getGenericType(), null,
                    this.event);
            String _transformedDoc = (String) evaluateAndTransform(getMuleContext(),
                    event,
                    FireEventMessageProcessor.class.getDeclaredField("_docType").getGenericType(), null,
                    this.doc);

            ProcessTemplate<Object, Object> processTemplate = ((ProcessAdapter<Object>) moduleObject).getProcessTemplate();
            // The value execute returns is dropped, since the callback always returns null after
            // fireEvent.
            processTemplate.execute(new ProcessCallback<Object, Object>() {

                @Override
                public List<Class<? extends Exception>> getManagedExceptions() {
                    return null;
                }

                @Override
                public Object process(Object object) throws Exception {
                    ((BaseDocumentService) object).fireEvent(_transformedEvent, _transformedDoc);
                    // No result is produced, so nothing is available to become a payload.
                    return null;
                }

                public boolean isProtected() {
                    return false;
                }
            }, this, event);

            // Unlike the other operations, no payload is set here, so the event leaves with its
            // incoming payload.
            return event;
        } catch (Exception e) {
            // Rethrows as is, so exceptions from conversion or fireEvent reach the caller
            // unchanged.
            throw e;
        }
    }

    public Result<MetaData> getInputMetaData() {
        return new DefaultResult<MetaData>(null, Result.Status.SUCCESS);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Result<MetaData> getOutputMetaData(MetaData inputMetadata) {
        // void.class describes the absent result, and the model it gets depends on the data type
        // the factory reports for it.
        return new DefaultResult<MetaData>(new DefaultMetaData(getPojoOrSimpleModel(void.class)));
    }

    @SuppressWarnings({ "rawtypes" })
    private MetaDataModel getPojoOrSimpleModel(Class clazz) {
        DataType dataType = DataTypeFactory.getInstance().getDataType(clazz);

        if (DataType.POJO.equals(dataType)) {
            return new DefaultPojoMetaDataModel(clazz);
        }
        return new DefaultSimpleMetaDataModel(dataType);
    }
}
