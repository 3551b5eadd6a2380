/*
 * Runs the copy call of BaseDocumentService as a Mule message processor. Setters store the source,
 * target parent and document name unevaluated. doProcess evaluates each against the current event
 * as a String and invokes the service through the module object's process template. The returned
 * object replaces the message payload. Output metadata describes Document and no input metadata is
 * given.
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

public class CopyMessageProcessor extends AbstractConnectedProcessor implements MessageProcessor, OperationMetaDataEnabled {

    /**
     * src, targetParent and docName keep their configured values unevaluated; each underscore
     * companion field supplies, through reflection, the String target type used when its value is
     * evaluated.
     */
    protected Object src;
    protected String _srcType;

    protected Object targetParent;
    protected String _targetParentType;

    protected Object docName;
    protected String _docNameType;

    public CopyMessageProcessor(String operationName) {
        super(operationName);
    }

    /**
     * Initialisation does nothing; values are only resolved per event in doProcess.
     */
    public void initialise() throws InitialisationException {
    }

    /**
     * The lifecycle methods add nothing and pass straight to the parent class.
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
     * Set docName
     *
     * @param value Value to set
     */
    public void setDocName(Object value) {
        this.docName = value;
    }

    /**
     * Set src
     *
     * @param value Value to set
     */
    public void setSrc(Object value) {
        this.src = value;
    }

    /**
     * Set targetParent
     *
     * @param value Value to set
     */
    public void setTargetParent(Object value) {
        this.targetParent = value;
    }

    /**
     * The module object is obtained before evaluation, so if that lookup throws, no value is
     * evaluated and copy is never reached.
     */
    public MuleEvent doProcess(MuleEvent event) throws Exception {
        Object moduleObject = null;
        try {
            moduleObject = findOrCreate(ProcessAdapter.class, false, event);

            // All three values are evaluated before the template runs, in the order src,
            // targetParent, docName; a non-String result fails the cast with ClassCastException.
            final String _transformedSrc = (String) evaluateAndTransform(getMuleContext(), event, CopyMessageProcessor.class.getDeclaredField("_srcType").getGenericType(), null, src);
            final String _transformedTargetParent = (String) evaluateAndTransform(getMuleContext(), event, CopyMessageProcessor.class.getDeclaredField("_targetParentType").getGenericType(), null, targetParent);
            final String _transformedDocName = (String) evaluateAndTransform(getMuleContext(), event, CopyMessageProcessor.class.getDeclaredField("_docNameType").getGenericType(), null, docName);

            // The cast needs the module object to implement ProcessAdapter; the template it
            // returns executes the callback with this processor and the event.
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
                    // The object passed in by the template is cast to BaseDocumentService, and the
                    // evaluated values go to copy in the same order they were evaluated.
                    return ((BaseDocumentService) object).copy(_transformedSrc, _transformedTargetParent, _transformedDocName);
                }
            }, this, event);
            // The copy result overwrites the payload in place and the same event is returned to
            // the flow.
            event.getMessage().setPayload(resultPayload);
            return event;
        } catch (Exception e) {
            throw e;
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public Result<MetaData> getInputMetaData() {
        // A success result with null metadata, meaning no input structure is described.
        return (Result<MetaData>) new DefaultResult(null, DefaultResult.Status.SUCCESS);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public Result<MetaData> getOutputMetaData(MetaData inputMetadata) {
        // The input metadata argument is not consulted; the output is always described from
        // Document.
        return new DefaultResult(new DefaultMetaData(getPojoOrSimpleModel(Document.class)));
    }

    /**
     * A class that DataTypeFactory reports as POJO gets a POJO model; any other class gets a
     * simple model of its data type.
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
