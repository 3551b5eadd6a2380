/*
 * Removes a blob from a document for each Mule event without changing the message. The setters
 * keep doc and xpath as raw objects. doProcess converts both to String, the declared types of
 * their underscore-prefixed fields, read through reflection. It then has the module object's
 * process template run a callback that casts the object it receives to BaseDocumentService and
 * calls removeBlob. Output metadata is built from void.class.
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
 * MessageProcessor invoking methods from {@link org.renterio.mule.BaseDocumentService}.
 * This MessageProcessor supports removing binary stream for blob.
 * <p/>
 */
public class RemoveBlobMessageProcessor extends AbstractConnectedProcessor implements MessageProcessor,
        OperationMetaDataEnabled {

    protected Object doc;
    /**
     * Never assigned. Its declared type, String, is read by name through getDeclaredField in
     * doProcess, so renaming it breaks processing at runtime.
     */
    protected String _docType;

    protected Object xpath;
    protected String _xpathType;

    public RemoveBlobMessageProcessor(final String operationName) {
        super(operationName);
    }

    /**
     * Empty, because both parameters are converted per event in doProcess.
     */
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

    /**
     * Stores the value unconverted; it is resolved only when an event is processed.
     */
    public void setDoc(final Object value) {
        doc = value;
    }

    public void setXpath(final Object value) {
        xpath = value;
    }

    public MuleEvent doProcess(final MuleEvent event) throws Exception {
        Object moduleObject = null;
        try {
            // Looked up by ProcessAdapter.class with a false flag, as in the publish processor.
            // The result must implement ProcessAdapter for the cast below.
            moduleObject = findOrCreate(ProcessAdapter.class, false, event);
            // Both values are converted before the template runs, so a failed conversion means
            // removeBlob is never called.
            final String _transformedDoc =
                    (String) evaluateAndTransform(getMuleContext(), event,
                            RemoveBlobMessageProcessor.class.getDeclaredField("_docType").getGenericType(), null,
                            doc);
            final String _transformedXpath =
                    (String) evaluateAndTransform(getMuleContext(), event,
                            RemoveBlobMessageProcessor.class.getDeclaredField("_xpathType").getGenericType(), null,
                            xpath);
            ProcessTemplate<Object, Object> processTemplate =
                    ((ProcessAdapter<Object>) moduleObject).getProcessTemplate();
            // The template's return value is not kept, because the callback always returns null.
            processTemplate.execute(new ProcessCallback<Object, Object>() {
                @Override
                public List<Class<? extends Exception>> getManagedExceptions() {
                    return null;
                }

                public boolean isProtected() {
                    return false;
                }

                @Override
                public Object process(final Object object) throws Exception {
                    ((BaseDocumentService) object).removeBlob(_transformedDoc, _transformedXpath);
                    // Null is returned because removeBlob's outcome is not passed back; the
                    // callback only signals completion.
                    return null;
                }
            }, this, event);

            // Returns the event untouched, so the payload that arrived is the payload that leaves.
            return event;
        } catch (Exception e) {
            // Rethrows the exception unchanged.
            throw e;
        }
    }

    public Result<MetaData> getInputMetaData() {
        return new DefaultResult<MetaData>(null, Result.Status.SUCCESS);
    }

    public Result<MetaData> getOutputMetaData(final MetaData inputMetadata) {
        // Describes the output with void.class, matching a processor that produces no new payload.
        return new DefaultResult<MetaData>(new DefaultMetaData(getPojoOrSimpleModel(void.class)));
    }

    /**
     * A class classified as POJO by DataTypeFactory is modelled from the class itself, and any
     * other class, such as void.class here, gets a simple model of its data type.
     */
    private MetaDataModel getPojoOrSimpleModel(final Class clazz) {
        DataType dataType = DataTypeFactory.getInstance().getDataType(clazz);
        if (DataType.POJO.equals(dataType)) {
            return new DefaultPojoMetaDataModel(clazz);
        }
        return new DefaultSimpleMetaDataModel(dataType);
    }


}
