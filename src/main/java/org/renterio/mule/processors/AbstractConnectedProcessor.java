/*
 * Base class for the operation processors below: it holds the username and password values set
 * from configuration, and it resolves each one into a String against the current event when the
 * getter is called.
 */
package org.renterio.mule.processors;

import org.mule.api.MuleEvent;
import org.mule.devkit.processor.DevkitBasedMessageProcessor;

public abstract class AbstractConnectedProcessor extends DevkitBasedMessageProcessor {

    protected Object username;
    /**
     * This field is never read as a value; its declared type is fetched by reflection as the
     * String target for getUsername, so renaming it makes getDeclaredField throw
     * NoSuchFieldException at runtime.
     */
    protected String _usernameType;

    protected Object password;
    protected String _passwordType;

    public AbstractConnectedProcessor(String operationName) {
        super(operationName);
    }

    public void setUsername(Object value) {
        this.username = value;
    }

    public void setPassword(Object value) {
        this.password = value;
    }

    public String getUsername(MuleEvent event) throws Exception {
        return (String) evaluateAndTransform(getMuleContext(), event,
                AbstractConnectedProcessor.class.getDeclaredField("_usernameType").getGenericType(), null, username);
    }

    public String getPassword(MuleEvent event) throws Exception {
        return (String) evaluateAndTransform(getMuleContext(), event,
                AbstractConnectedProcessor.class.getDeclaredField("_passwordType").getGenericType(), null, password);
    }
}
