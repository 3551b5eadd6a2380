/*
 * Imports a blob into the document service for each Mule event and sets the returned document as
 * the payload. doProcess converts blobOrDoc to RenterioBlob and overwrite to Boolean, and
 * evaluates an inbound-headers expression into a map. It then runs a callback through the module's
 * process template that calls importFile on a BaseDocumentService. The output metadata is built
 * from Document.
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
import org.renterio.mule.blob.RenterioBlob;

/**
 * Import a file
 * 
 * {@sample.xml ../../../doc/renterio-connector.xml.sample renterio:import-file}
 * 
 */
public class ImportFileMessageProcessor extends AbstractConnectedProcessor implements MessageProcessor, OperationMetaDataEnabled {

    /**
     * Blob to import as data.
     * 
     */
    protected Object blobOrDoc;

    /**
     * Looked up by name in doProcess; its declared type, RenterioBlob, is what blobOrDoc is converted
     * to. Renaming it breaks that lookup at run time.
     */
    protected RenterioBlob _blobOrDocType;

    /**
     * Override an existing file.
     * 
     */
    protected Object overwrite;

    /**
     * Declared as primitive boolean, so reflection yields boolean.class as the target type, and
     * the converted value is cast to Boolean in doProcess.
     */
    protected boolean _overwriteType;

    /**
     * Inbound properties map.
     * 
     */
    protected Object inbound;

    /**
     * Its generic type Map<String, Object> is read by reflection to guide conversion of the header
     * expression. The unchecked cast in doProcess relies on that conversion producing such a map.
     */
    protected Map<String, Object> _inboundType;

    public ImportFileMessageProcessor(String operationName) {
        super(operationName);
    }

    /**
     * Empty, since every argument is resolved per event in doProcess.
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
     * Stores the raw value, which is converted to Boolean on each event.
     */
    public void setOverwrite(Object value) {
        this.overwrite = value;
    }

    /**
     * Stores the raw value, which is converted to RenterioBlob on each event.
     */
    public void setBlobOrDoc(Object value) {
        this.blobOrDoc = value;
    }

    public void setInbound(Object value) {
        this.inbound = value;
    }

    /**
     * Process data
     * 
     */
    @SuppressWarnings("unchecked")
    public MuleEvent doProcess(MuleEvent event) throws Exception {
        Object moduleObject = null;
        try {
            // Fetched before the arguments are evaluated, then cast to ProcessAdapter to reach the
            // process template.
            moduleObject = findOrCreate(ProcessAdapter.class, false, event);

            // If the converted value is not a RenterioBlob, this cast throws ClassCastException out
            // of doProcess.
            RenterioBlob _transformedBlobOrDoc = (RenterioBlob) evaluateAndTransform(getMuleContext(),
                    event,
                    ImportFileMessageProcessor.class.getDeclaredField("_blobOrDocType").getGenericType(),
                    null, this.blobOrDoc);
            // The cast targets the wrapper Boolean, because the converted value of a boolean
            // target arrives as an object.
            Boolean _transformedOverwrite = (Boolean) evaluateAndTransform(getMuleContext(),
                    event,
                    ImportFileMessageProcessor.class.getDeclaredField("_overwriteType").getGenericType(),
                    null, this.overwrite);
            // the inbound properties always come from the message headers
            Map<String, Object> _transformedInbound = (Map<String, Object>) evaluateAndTransform(getMuleContext(),
                    event,
                    ImportFileMessageProcessor.class.getDeclaredField("_inboundType").getGenericType(),
                    null, "#[headers:INBOUND:*]");

            ProcessTemplate<Object, Object> processTemplate = ((ProcessAdapter<Object>) moduleObject).getProcessTemplate();
            // The callback captures the three converted locals, which are fixed before the
            // template runs.
            Object resultPayload = processTemplate.execute(new ProcessCallback<Object, Object>() {

                @Override
                public List<Class<? extends Exception>> getManagedExceptions() {
                    // Returns null, so no exception types are listed as managed for this call.
                    return null;
                }

                @Override
                public Object process(Object object) throws Exception {
                    // The blob, the overwrite flag and the header map go to importFile in that
                    // order, and its result becomes resultPayload.
                    return ((BaseDocumentService) object).importFile(_transformedBlobOrDoc,
                            _transformedOverwrite, _transformedInbound);
                }

                public boolean isProtected() {
                    return false;
                }
            }, this, event);
            // Replaces the incoming payload with the value importFile returned, and the same event
            // is returned.
            event.getMessage().setPayload(resultPayload);

            return event;
        } catch (Exception e) {
            // Rethrows as is, so conversion, cast and import failures all reach the caller
            // unchanged.
            throw e;
        }
    }

    public Result<MetaData> getInputMetaData() {
        // Reports success while carrying no metadata for the input.
        return new DefaultResult<MetaData>(null, Result.Status.SUCCESS);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Result<MetaData> getOutputMetaData(MetaData inputMetadata) {
        // The output model is built from Document, which matches what this operation puts in the
        // payload.
        return new DefaultResult<MetaData>(new DefaultMetaData(getPojoOrSimpleModel(Document.class)));
    }

    @SuppressWarnings({ "rawtypes" })
    private MetaDataModel getPojoOrSimpleModel(Class clazz) {
        DataType dataType = DataTypeFactory.getInstance().getDataType(clazz);

        // A POJO answer from the factory yields a pojo model of the class, and any other answer
        // yields a simple model of the reported type.
        if (DataType.POJO.equals(dataType)) {
            return new DefaultPojoMetaDataModel(clazz);
        }
        return new DefaultSimpleMetaDataModel(dataType);
    }
}
