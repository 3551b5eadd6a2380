/*
 * Publishes a document into a section for each Mule event and puts the service's return value in
 * the message payload. The setters store doc, section and override as raw objects. doProcess
 * resolves each one against the event into the type of its matching underscore-prefixed field. It
 * then runs a callback through the module object's process template, which casts the object it
 * receives to BaseDocumentService and calls publish. Output metadata advertises Document.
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
 * MessageProcessor invoking methods from {@link org.renterio.mule.BaseDocumentService}.
 * This MessageProcessor supports publishing a document into a section.
 * <p/>
 */
public class PublishMessageProcessor extends AbstractConnectedProcessor implements MessageProcessor,
        OperationMetaDataEnabled {

    protected Object doc;
    /**
     * Read only through reflection, for its declared type String. Its name must match the string
     * passed to getDeclaredField, or doProcess fails with NoSuchFieldException.
     */
    protected String _docType;

    protected Object section;
    protected String _sectionType;

    protected Object override;
    /**
     * Declared as primitive boolean, so getGenericType yields boolean.class as the conversion
     * target, while doProcess casts the result to the Boolean wrapper.
     */
    protected boolean _overrideType;

    public PublishMessageProcessor(final String operationName) {
        super(operationName);
    }

    /**
     * Does nothing; doc, section and override are only resolved once an event arrives.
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
     * Stores the value unconverted until the next event is processed.
     */
    public void setOverride(final Object value) {
        override = value;
    }

    public void setDoc(final Object value) {
        doc = value;
    }

    public void setSection(final Object value) {
        section = value;
    }

    public MuleEvent doProcess(final MuleEvent event) throws Exception {
        Object moduleObject = null;
        try {
            // The module object is looked up by ProcessAdapter.class with a false flag, unlike the
            // query processors, which pass the connection manager class and true. The result is
            // cast to ProcessAdapter below.
            moduleObject = findOrCreate(ProcessAdapter.class, false, event);
            // All three values are converted before the template executes, so a conversion failure
            // never reaches publish.
            final String _transformedDoc =
                    (String) evaluateAndTransform(getMuleContext(), event,
                            PublishMessageProcessor.class.getDeclaredField("_docType").getGenericType(), null, doc);
            final String _transformedSection =
                    (String) evaluateAndTransform(getMuleContext(), event,
                            PublishMessageProcessor.class.getDeclaredField("_sectionType").getGenericType(), null,
                            section);
            final Boolean _transformedOverride =
                    (Boolean) evaluateAndTransform(getMuleContext(), event,
                            PublishMessageProcessor.class.getDeclaredField("_overrideType").getGenericType(), null,
                            override);
            ProcessTemplate<Object, Object> processTemplate =
                    ((ProcessAdapter<Object>) moduleObject).getProcessTemplate();
            // The callback captures the resolved doc, section and override. This processor and the
            // event are passed to the template alongside it.
            final Object resultPayload = processTemplate.execute(new ProcessCallback<Object, Object>() {
                @Override
                public List<Class<? extends Exception>> getManagedExceptions() {
                    return null;
                }

                public boolean isProtected() {
                    return false;
                }

                @Override
                public Object process(final Object object) throws Exception {
                    // The template supplies an object that is cast to BaseDocumentService, and the
                    // value returned by publish becomes resultPayload.
                    return ((BaseDocumentService) object).publish(_transformedDoc, _transformedSection, _transformedOverride);
                }
            }, this, event);

            // Overwrites the payload of the incoming message and returns the same event object.
            event.getMessage().setPayload(resultPayload);
            return event;
        } catch (Exception e) {
            // Rethrows the exception unchanged to the caller.
            throw e;
        }
    }

    public Result<MetaData> getInputMetaData() {
        return new DefaultResult<MetaData>(null, Result.Status.SUCCESS);
    }

    public Result<MetaData> getOutputMetaData(final MetaData inputMetadata) {
        return new DefaultResult<MetaData>(new DefaultMetaData(getPojoOrSimpleModel(Document.class)));
    }

    /**
     * A class that DataTypeFactory classifies as POJO is described by a model of the class itself,
     * and any other class by a simple model of its data type.
     */
    private MetaDataModel getPojoOrSimpleModel(final Class clazz) {
        DataType dataType = DataTypeFactory.getInstance().getDataType(clazz);
        if (DataType.POJO.equals(dataType)) {
            return new DefaultPojoMetaDataModel(clazz);
        }
        return new DefaultSimpleMetaDataModel(dataType);
    }


}
