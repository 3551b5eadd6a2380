/*
 * Creates a relation between a subject, a predicate and an object for one Mule event, and puts the
 * service's return value in the message payload. The setters store raw configured values.
 * doProcess resolves them for each event, converting each to the type declared on its matching
 * underscore field. It then passes them into a callback that the process template runs against a
 * BaseDocumentService. The metadata methods report no input model and an output model built from
 * Document.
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
import org.renterio.ecm.automation.client.model.DocRef;
import org.renterio.ecm.automation.client.model.Document;
import org.renterio.mule.BaseDocumentService;

/**
 * Create a relation
 * 
 * {@sample.xml ../../../doc/renterio-connector.xml.sample renterio:relation-create}
 * 
 */
public class CreateRelationMessageProcessor extends AbstractConnectedProcessor implements MessageProcessor, OperationMetaDataEnabled {

    /**
     * Subject of the relation
     */
    protected Object subject;

    /**
     * Never assigned. doProcess reads its declared type by name through reflection so that subject
     * is converted to String, and renaming it makes getDeclaredField throw NoSuchFieldException.
     */
    protected String _subjectType;

    /**
     * Predicate of the relation
     */
    protected Object predicate;

    protected String _predicateType;

    /**
     * Object of the relation
     */
    protected Object object;

    /**
     * The declared type DocRef makes the object argument convert to DocRef rather than to String
     * as subject and predicate do.
     */
    protected DocRef _objectType;

    public CreateRelationMessageProcessor(String operationName) {
        super(operationName);
    }

    /**
     * Empty, since every argument is evaluated per event in doProcess rather than at start-up.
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
     * Holds the raw configured value unconverted, and it is converted anew on every event.
     */
    public void setSubject(Object value) {
        this.subject = value;
    }

    public void setPredicate(Object value) {
        this.predicate = value;
    }

    public void setObject(Object value) {
        this.object = value;
    }

    /**
     * Process data
     * 
     */
    public MuleEvent doProcess(MuleEvent event) throws Exception {
        Object moduleObject = null;
        try {
            // The module object is fetched before any argument is evaluated. It is later cast to
            // ProcessAdapter to reach the process template, so any other type fails with
            // ClassCastException.
            moduleObject = findOrCreate(ProcessAdapter.class, false, event);

            String _transformedSubject = (String) evaluateAndTransform(getMuleContext(),
                    event,
                    CreateRelationMessageProcessor.class.getDeclaredField("_subjectType").getGenericType(),
                    null, this.subject);
            String _transformedPredicate = (String) evaluateAndTransform(getMuleContext(),
                    event,
                    CreateRelationMessageProcessor.class.getDeclaredField("_predicateType").getGenericType(),
                    null, this.predicate);
            // All three arguments are resolved before the template runs, so a failed conversion or
            // cast stops the operation before the service is called.
            DocRef _transformedObject = (DocRef) evaluateAndTransform(getMuleContext(),
                    event,
                    CreateRelationMessageProcessor.class.getDeclaredField("_objectType").getGenericType(),
                    null, this.object);

            ProcessTemplate<Object, Object> processTemplate = ((ProcessAdapter<Object>) moduleObject).getProcessTemplate();
            Object resultPayload = processTemplate.execute(new ProcessCallback<Object, Object>() {

                @Override
                public List<Class<? extends Exception>> getManagedExceptions() {
                    // Returns null, so no exception types are listed as managed for this call.
                    return null;
                }

                @Override
                public Object process(Object object) throws Exception {
                    // The object the template hands in is cast to BaseDocumentService, and
                    // whatever createRelation returns becomes resultPayload.
                    return ((BaseDocumentService) object).createRelation(_transformedSubject,
                            _transformedPredicate, _transformedObject);
                }

                public boolean isProtected() {
                    return false;
                }
            }, this, event);
            // Replaces the incoming payload with the createRelation result, and the same event
            // object is returned.
            event.getMessage().setPayload(resultPayload);

            return event;
        } catch (Exception e) {
            // Rethrows as is, so every exception reaches the caller unchanged.
            throw e;
        }
    }

    public Result<MetaData> getInputMetaData() {
        // Reports success while carrying no metadata for the input.
        return new DefaultResult<MetaData>(null, Result.Status.SUCCESS);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Result<MetaData> getOutputMetaData(MetaData inputMetadata) {
        return new DefaultResult<MetaData>(new DefaultMetaData(getPojoOrSimpleModel(Document.class)));
    }

    @SuppressWarnings({ "rawtypes" })
    private MetaDataModel getPojoOrSimpleModel(Class clazz) {
        // For Document.class, a POJO answer from the factory yields a DefaultPojoMetaDataModel of
        // Document, and any other answer yields a simple model of the reported type.
        DataType dataType = DataTypeFactory.getInstance().getDataType(clazz);

        if (DataType.POJO.equals(dataType)) {
            return new DefaultPojoMetaDataModel(clazz);
        }
        return new DefaultSimpleMetaDataModel(dataType);
    }
}
