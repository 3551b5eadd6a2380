/*
 * Moves a document under a target parent with a given name for each Mule event, and sets the
 * service's return value as the payload. doProcess converts the source, the target parent and the
 * new name to String, using the types declared on the underscore fields. It then runs a callback
 * through the module's process template that calls move on a BaseDocumentService. The metadata
 * methods report no input model and an output model built from Document.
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

/**
 * Move the document under the target parent, with the name <code>docName</code>
 * 
 * {@sample.xml ../../../doc/renterio-connector.xml.sample renterio:document-move}
 * 
 */
public class MoveMessageProcessor extends AbstractConnectedProcessor implements MessageProcessor, OperationMetaDataEnabled {

    /**
     * Source Document ref
     */
    protected Object src;

    /**
     * Never assigned, and its declared type is read by name in doProcess to convert src to String,
     * so renaming it breaks the lookup.
     */
    protected String _srcType;

    /**
     * Target Document ref
     */
    protected Object targetParent;

    /**
     * Supplies the String target type for targetParent through the same reflective lookup by name.
     */
    protected String _targetParentType;

    /**
     * New name of the document
     * 
     */
    protected Object docName;

    /**
     * Supplies the String target type for docName, and it must keep this exact name for
     * getDeclaredField.
     */
    protected String _docNameType;

    public MoveMessageProcessor(String operationName) {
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
     * Stores the raw value, which is converted to String on each event.
     */
    public void setDocName(Object value) {
        this.docName = value;
    }

    public void setSrc(Object value) {
        this.src = value;
    }

    public void setTargetParent(Object value) {
        this.targetParent = value;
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

            String _transformedSrc = (String) evaluateAndTransform(getMuleContext(),
                    event,
                    MoveMessageProcessor.class.getDeclaredField("_srcType").getGenericType(), null,
                    this.src);
            String _transformedTargetParent = (String) evaluateAndTransform(getMuleContext(),
                    event,
                    MoveMessageProcessor.class.getDeclaredField("_targetParentType").getGenericType(),
                    null, this.targetParent);
            // All three strings are resolved before the template runs, so a failed conversion
            // stops the operation before move is called.
            String _transformedDocName = (String) evaluateAndTransform(getMuleContext(),
                    event,
                    MoveMessageProcessor.class.getDeclaredField("_docNameType").getGenericType(), null,
                    this.docName);

            ProcessTemplate<Object, Object> processTemplate = ((ProcessAdapter<Object>) moduleObject).getProcessTemplate();
            Object resultPayload = processTemplate.execute(new ProcessCallback<Object, Object>() {

                @Override
                public List<Class<? extends Exception>> getManagedExceptions() {
                    // Returns null, so no exception types are listed as managed for this call.
                    return null;
                }

                @Override
                public Object process(Object object) throws Exception {
                    // Arguments go to move in the order source, target parent, new name, and
                    // swapping the first two would move the wrong document.
                    return ((BaseDocumentService) object).move(_transformedSrc,
                            _transformedTargetParent, _transformedDocName);
                }

                public boolean isProtected() {
                    return false;
                }
            }, this, event);
            // Replaces the incoming payload with the value move returned, and the same event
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
        // The output model is built from Document, which matches the payload set by doProcess.
        return new DefaultResult<MetaData>(new DefaultMetaData(getPojoOrSimpleModel(Document.class)));
    }

    @SuppressWarnings({ "rawtypes" })
    private MetaDataModel getPojoOrSimpleModel(Class clazz) {
        DataType dataType = DataTypeFactory.getInstance().getDataType(clazz);

        // For Document.class, a POJO answer from the factory yields a pojo model of Document, and
        // otherwise a simple model of the reported type is returned.
        if (DataType.POJO.equals(dataType)) {
            return new DefaultPojoMetaDataModel(clazz);
        }
        return new DefaultSimpleMetaDataModel(dataType);
    }
}
