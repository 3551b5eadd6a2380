/*
 * Reads the relations of a document for each Mule event and sets the result as the message
 * payload. doProcess converts doc and predicate to String and outgoing to Boolean, using the types
 * declared on the underscore fields. It then runs a callback through the module's process template
 * that calls getRelations on a BaseDocumentService. The output metadata is built from Documents.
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
import org.renterio.ecm.automation.client.model.Documents;
import org.renterio.mule.BaseDocumentService;

/**
 * Get the relations of a document.
 * 
 * {@sample.xml ../../../doc/renterio-connector.xml.sample renterio:relations-get}
 * 
 */
public class GetRelationsMessageProcessor extends AbstractConnectedProcessor implements MessageProcessor, OperationMetaDataEnabled {

    /**
     * Id of the document or its path to get the results from.
     * 
     */
    protected Object doc;

    /**
     * Never assigned, and its declared type String is read by name in doProcess to convert doc, so
     * renaming it breaks that lookup.
     */
    protected String _docType;

    /**
     * Filter on the predicate
     * 
     */
    protected Object predicate;

    /**
     * Supplies the String target type for the predicate filter through the same reflective lookup.
     */
    protected String _predicateType;

    /**
     * Return the outgoing relationships if true, the incoming if false
     * 
     */
    protected Object outgoing;

    /**
     * Declared as primitive boolean, so the generic type read by reflection is boolean.class, and
     * the converted value is then cast to Boolean.
     */
    protected boolean _outgoingType;

    public GetRelationsMessageProcessor(String operationName) {
        super(operationName);
    }

    /**
     * Empty, since all three arguments are resolved per event in doProcess.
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
     * Stores the raw value, which is converted on each event rather than here.
     */
    public void setPredicate(Object value) {
        this.predicate = value;
    }

    public void setDoc(Object value) {
        this.doc = value;
    }

    public void setOutgoing(Object value) {
        this.outgoing = value;
    }

    /**
     * Process data
     * 
     */
    public MuleEvent doProcess(MuleEvent event) throws Exception {
        Object moduleObject = null;
        try {
            // Fetched first, then cast to ProcessAdapter to reach the process template, so any
            // other type fails with ClassCastException.
            moduleObject = findOrCreate(ProcessAdapter.class, false, event);

            String _transformedDoc = (String) evaluateAndTransform(getMuleContext(),
                    event,
                    GetRelationsMessageProcessor.class.getDeclaredField("_docType").getGenericType(),
                    null, this.doc);
            String _transformedPredicate = (String) evaluateAndTransform(getMuleContext(),
                    event,
                    GetRelationsMessageProcessor.class.getDeclaredField("_predicateType").getGenericType(),
                    null, this.predicate);
            // The converted value is cast to the wrapper Boolean, so a converted value of another
            // type throws ClassCastException here, before the service is called.
            Boolean _transformedOutgoing = (Boolean) evaluateAndTransform(getMuleContext(),
                    event,
                    GetRelationsMessageProcessor.class.getDeclaredField("_outgoingType").getGenericType(),
                    null, this.outgoing);

            ProcessTemplate<Object, Object> processTemplate = ((ProcessAdapter<Object>) moduleObject).getProcessTemplate();
            Object resultPayload = processTemplate.execute(new ProcessCallback<Object, Object>() {

                @Override
                public List<Class<? extends Exception>> getManagedExceptions() {
                    // Returns null, so no exception types are listed as managed for this call.
                    return null;
                }

                @Override
                public Object process(Object object) throws Exception {
                    // The document, the predicate filter and the direction flag are passed to
                    // getRelations in that order, and its result becomes resultPayload.
                    return ((BaseDocumentService) object).getRelations(_transformedDoc,
                            _transformedPredicate, _transformedOutgoing);
                }

                public boolean isProtected() {
                    return false;
                }
            }, this, event);
            // Replaces the incoming payload with the relations returned, and the same event object
            // is returned.
            event.getMessage().setPayload(resultPayload);

            return event;
        } catch (Exception e) {
            // Rethrows as is, so exceptions reach the caller unchanged.
            throw e;
        }
    }

    public Result<MetaData> getInputMetaData() {
        return new DefaultResult<MetaData>(null, Result.Status.SUCCESS);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Result<MetaData> getOutputMetaData(MetaData inputMetadata) {
        // The output model is built from Documents, which matches the payload this operation sets.
        return new DefaultResult<MetaData>(new DefaultMetaData(getPojoOrSimpleModel(Documents.class)));
    }

    @SuppressWarnings({ "rawtypes" })
    private MetaDataModel getPojoOrSimpleModel(Class clazz) {
        DataType dataType = DataTypeFactory.getInstance().getDataType(clazz);

        // A POJO answer from the factory yields a pojo model of the class itself, and anything
        // else yields a simple model of the reported type.
        if (DataType.POJO.equals(dataType)) {
            return new DefaultPojoMetaDataModel(clazz);
        }
        return new DefaultSimpleMetaDataModel(dataType);
    }
}
