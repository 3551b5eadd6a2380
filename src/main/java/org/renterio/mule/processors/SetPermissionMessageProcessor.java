/*
 * Sets a permission for a user on a document's ACL, with a granted flag, through the document
 * service, and makes the service's answer the event payload. Five settings are converted one by
 * one: four to String, and granted to a boolean type. Each uses the declared type of its
 * placeholder field, read by reflection. The call then runs as a callback inside the process
 * template provided by the module object.
 */
package org.renterio.mule.processors;

import java.util.List;

import org.mule.api.MuleEvent;
import org.mule.api.devkit.ProcessAdapter;
import org.mule.api.devkit.ProcessTemplate;
import org.mule.api.processor.MessageProcessor;
import org.mule.security.oauth.callback.ProcessCallback;
import org.renterio.mule.BaseDocumentService;

public class SetPermissionMessageProcessor extends AbstractConnectedProcessor implements MessageProcessor {

    protected Object doc;
    protected String _docType;

    protected Object user;
    protected String _userType;

    protected Object permission;
    protected String _permissionType;

    protected Object acl;
    protected String _aclType;

    protected Object granted;
    /**
     * Declared as primitive boolean, so getGenericType yields boolean.class as the conversion
     * target, while doProcess casts the result to Boolean.
     */
    protected boolean _grantedType;

    public SetPermissionMessageProcessor(String operationName) {
        super(operationName);
    }

    public void setDoc(Object value) {
        this.doc = value;
    }

    public void setUser(Object value) {
        this.user = value;
    }

    public void setPermission(Object value) {
        this.permission = value;
    }

    public void setAcl(Object value) {
        this.acl = value;
    }

    public void setGranted(Object value) {
        this.granted = value;
    }

    public MuleEvent doProcess(MuleEvent event) throws Exception {
        Object moduleObject = null;
        try {
            // The module object found here must implement ProcessAdapter, or the cast below throws
            // ClassCastException.
            moduleObject = findOrCreate(ProcessAdapter.class, false, event);
            final String _transformedDoc = (String) evaluateAndTransform(getMuleContext(), event,
                    SetPermissionMessageProcessor.class.getDeclaredField("_docType").getGenericType(), null, this.doc);
            final String _transformedUser = (String) evaluateAndTransform(getMuleContext(), event,
                    SetPermissionMessageProcessor.class.getDeclaredField("_userType").getGenericType(), null, this.user);
            final String _transformedPermission = (String) evaluateAndTransform(getMuleContext(), event,
                    SetPermissionMessageProcessor.class.getDeclaredField("_permissionType").getGenericType(), null, this.permission);
            final String _transformedAcl = (String) evaluateAndTransform(getMuleContext(), event,
                    SetPermissionMessageProcessor.class.getDeclaredField("_aclType").getGenericType(), null, this.acl);
            // Granted is converted last, so any earlier conversion failure means it is never
            // evaluated.
            final Boolean _transformedGranted = (Boolean) evaluateAndTransform(getMuleContext(), event,
                    SetPermissionMessageProcessor.class.getDeclaredField("_grantedType").getGenericType(), null, this.granted);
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
                    // Arguments go in doc, user, permission, acl, granted order. Four of them are
                    // String, so the types would not catch two string settings swapped in
                    // configuration.
                    return ((BaseDocumentService) object).setPermission(_transformedDoc, _transformedUser, _transformedPermission, _transformedAcl, _transformedGranted);
                }
            }, this, event);
            // Whatever setPermission returns replaces the payload of the incoming event, which is
            // then passed on.
            event.getMessage().setPayload(resultPayload);
            return event;
        } catch (Exception e) {
            throw e;
        }
    }
}
