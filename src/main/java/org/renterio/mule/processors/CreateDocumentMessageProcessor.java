/*
 * Runs the createDocument call of BaseDocumentService as a Mule message processor. The parent
 * reference, document type, name and properties are stored unevaluated by setters. On each event
 * doProcess resolves them, the first three as Strings and properties as a map. It calls the
 * service through the module object's process template and puts the returned object into the
 * payload. Output metadata describes Document and input metadata is empty.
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

public class CreateDocumentMessageProcessor extends AbstractConnectedProcessor implements MessageProcessor, OperationMetaDataEnabled {
    /**
     * parentRef, docType and docName hold configured values before evaluation; their underscore
     * companions carry the String target type that doProcess reads by reflection.
     */
    protected Object parentRef;
    protected String _parentRefType;

    protected Object docType;
    protected String _docTypeType;

    protected Object docName;
    protected String _docNameType;

    /**
     * properties is evaluated with the generic type of _propertiesType, Map<String, Object>, so
     * the map's key and value types reach the evaluation step.
     */
    protected Object properties;
    protected Map<String, Object> _propertiesType;

    public CreateDocumentMessageProcessor(String operationName) {
        super(operationName);
    }

    /**
     * Nothing is prepared at initialisation; every value is resolved per event.
     */
    public void initialise() throws InitialisationException {
    }

    /**
     * start, stop and dispose only call the parent lifecycle.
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
     * Set parentRef
     *
     * @param value Value to set
     */
    public void setParentRef(Object value) {
        this.parentRef = value;
    }

    /**
     * Set docName
     *
     * @param value Value to set
     */
    public void setDocName(Object value) {
        this.docName = value;
    }

    /**
     * Set docType
     *
     * @param value Value to set
     */
    public void setDocType(Object value) {
        this.docType = value;
    }

    /**
     * Set properties
     *
     * @param value Value to set
     */
    public void setProperties(Object value) {
        this.properties = value;
    }

    /**
     * The module object is found or created first, so if that lookup throws, no values are
     * evaluated and no document is created.
     */
    public MuleEvent doProcess(MuleEvent event) throws Exception {
        Object moduleObject = null;
        try {
            moduleObject = findOrCreate(ProcessAdapter.class, false, event);

            // String values are resolved in the order parentRef, docType, docName; a result that
            // is not a String fails the cast with ClassCastException before the service is
            // reached.
            final String _transformedParentRef = (String) evaluateAndTransform(getMuleContext(), event, CreateDocumentMessageProcessor.class.getDeclaredField("_parentRefType").getGenericType(), null, parentRef);
            final String _transformedDocType = (String) evaluateAndTransform(getMuleContext(), event, CreateDocumentMessageProcessor.class.getDeclaredField("_docTypeType").getGenericType(), null, docType);
            final String _transformedDocName = (String) evaluateAndTransform(getMuleContext(), event, CreateDocumentMessageProcessor.class.getDeclaredField("_docNameType").getGenericType(), null, docName);
            // The evaluated properties go through a raw Map cast into a Map<String, Object> local,
            // so any other result type, such as a String, throws ClassCastException here.
            final Map<String, Object> _transformedProperties = (Map) evaluateAndTransform(getMuleContext(), event, CreateDocumentMessageProcessor.class.getDeclaredField("_propertiesType").getGenericType(), null, properties);

            // The module object must implement ProcessAdapter; its template runs the callback
            // below with this processor and the event.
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
                    // The object supplied by the template is used as a BaseDocumentService, and
                    // the final locals are passed as parentRef, docType, docName, properties,
                    // matching their evaluation order.
                    return ((BaseDocumentService) object).createDocument(_transformedParentRef, _transformedDocType, _transformedDocName, _transformedProperties);
                }
            }, this, event);
            // The created result replaces the payload and the same event object continues down the
            // flow.
            event.getMessage().setPayload(resultPayload);
            return event;
        } catch (Exception e) {
            throw e;
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public Result<MetaData> getInputMetaData() {
        // No input structure is described: the success result carries null.
        return (Result<MetaData>) new DefaultResult(null, DefaultResult.Status.SUCCESS);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public Result<MetaData> getOutputMetaData(MetaData inputMetadata) {
        // The output is always described from Document; the input metadata argument is ignored.
        return new DefaultResult(new DefaultMetaData(getPojoOrSimpleModel(Document.class)));
    }

    /**
     * DataTypeFactory decides the model: a class it classifies as POJO gets a POJO model, and any
     * other class gets a simple model of its data type.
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
