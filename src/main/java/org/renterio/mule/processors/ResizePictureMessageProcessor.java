/*
 * Resizes a picture, given as a blob or a document, to fit a maximum width and height, and puts
 * the service's result on the event as the new payload. doProcess converts the three settings,
 * keeping the blob-or-document value as Object and converting the bounds to Integer. It then calls
 * the service inside the module's process template.
 */
package org.renterio.mule.processors;

import java.util.List;

import org.mule.api.MuleEvent;
import org.mule.api.devkit.ProcessAdapter;
import org.mule.api.devkit.ProcessTemplate;
import org.mule.api.processor.MessageProcessor;
import org.mule.security.oauth.callback.ProcessCallback;
import org.renterio.mule.BaseDocumentService;

public class ResizePictureMessageProcessor extends AbstractConnectedProcessor implements MessageProcessor {

    protected Object blobOrDoc;
    /**
     * Declared as Object, so no narrower target type is requested when blobOrDoc is converted.
     */
    protected Object _blobOrDocType;

    protected Object maxWidth;
    /**
     * The boxed Integer type here is what getGenericType reports, and it matches the Integer cast
     * applied to the converted maxWidth.
     */
    protected Integer _maxWidthType;

    protected Object maxHeight;
    protected Integer _maxHeightType;

    public ResizePictureMessageProcessor(String operationName) {
        super(operationName);
    }

    public void setBlobOrDoc(Object value) {
        this.blobOrDoc = value;
    }

    public void setMaxWidth(Object value) {
        this.maxWidth = value;
    }

    public void setMaxHeight(Object value) {
        this.maxHeight = value;
    }

    public MuleEvent doProcess(MuleEvent event) throws Exception {
        Object moduleObject = null;
        try {
            // The module object is looked up with the flag false and must be a ProcessAdapter for
            // the cast further down.
            moduleObject = findOrCreate(ProcessAdapter.class, false, event);
            final Object _transformedBlobOrDoc = (Object) evaluateAndTransform(getMuleContext(), event,
                    ResizePictureMessageProcessor.class.getDeclaredField("_blobOrDocType").getGenericType(), null, this.blobOrDoc);
            // Width and height are converted separately, each through its own type field, in the
            // same way. A failure in either stops processing before resizePicture runs.
            final Integer _transformedMaxWidth = (Integer) evaluateAndTransform(getMuleContext(), event,
                    ResizePictureMessageProcessor.class.getDeclaredField("_maxWidthType").getGenericType(), null, this.maxWidth);
            final Integer _transformedMaxHeight = (Integer) evaluateAndTransform(getMuleContext(), event,
                    ResizePictureMessageProcessor.class.getDeclaredField("_maxHeightType").getGenericType(), null, this.maxHeight);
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
                    // The bounds are passed in width, height order after the picture.
                    return ((BaseDocumentService) object).resizePicture(_transformedBlobOrDoc, _transformedMaxWidth, _transformedMaxHeight);
                }
            }, this, event);
            // The resize result replaces the payload, and the same event object is returned.
            event.getMessage().setPayload(resultPayload);
            return event;
        } catch (Exception e) {
            throw e;
        }
    }
}
