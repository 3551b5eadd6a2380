/*
 * Receives events from a connection and feeds each one into the flow as a new one-way Mule
 * message. On start it takes the connection manager from moduleObject or from the registry,
 * derives a connection key from username and password, and acquires a connection. It then
 * registers itself as the callback for the listed events. Each call into process builds an event
 * and hands it to the listener set through setListener; stop destroys the connection acquired at
 * start.
 */
package org.renterio.mule.sources;

import java.util.List;
import java.util.Map;

import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.MessageExchangePattern;
import org.mule.api.DefaultMuleException;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.callback.SourceCallback;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.construct.FlowConstructAware;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Startable;
import org.mule.api.lifecycle.Stoppable;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.source.MessageSource;
import org.renterio.mule.adapters.RenterioConnectorConnectionIdentifierAdapter;
import org.renterio.mule.connectivity.RenterioConnectorConnectionManager;

public class ListenToEventsMessageSource implements MessageSource, SourceCallback, MuleContextAware, FlowConstructAware, Startable, Stoppable {

    protected List<String> events;
    protected String username;
    protected String password;
    private Object moduleObject;
    private MessageProcessor messageProcessor;
    private MuleContext muleContext;
    private FlowConstruct flowConstruct;
    private RenterioConnectorConnectionManager connectionManager;
    private List<String> connectionKey;
    private RenterioConnectorConnectionIdentifierAdapter connection;

    public void setEvents(List<String> events) {
        this.events = events;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setModuleObject(Object moduleObject) {
        this.moduleObject = moduleObject;
    }

    public void setListener(MessageProcessor listener) {
        this.messageProcessor = listener;
    }

    public void setMuleContext(MuleContext context) {
        this.muleContext = context;
    }

    public void setFlowConstruct(FlowConstruct flowConstruct) {
        this.flowConstruct = flowConstruct;
    }

    public void start() throws MuleException {
        // An injected moduleObject takes precedence, and the registry lookup is used only when
        // none was set.
        connectionManager = moduleObject != null ? (RenterioConnectorConnectionManager) moduleObject
                : muleContext.getRegistry().lookupObject(RenterioConnectorConnectionManager.class);
        connectionKey = connectionManager.getConnectionKey(username, password);
        try {
            connection = connectionManager.acquireConnection(connectionKey);
        } catch (Exception e) {
            // Checked failures from acquiring the connection are wrapped, so start declares only
            // MuleException.
            throw new DefaultMuleException(e);
        }
        // Passes this object as the callback, so incoming events arrive through the process
        // methods below.
        connection.listenToEvents(events, this);
    }

    /**
     * Relies on connectionManager, connectionKey and connection being set by start, so it must
     * follow a successful start.
     */
    public void stop() throws MuleException {
        try {
            connectionManager.destroyConnection(connectionKey, connection);
        } catch (Exception e) {
            throw new DefaultMuleException(e);
        }
    }

    public Object process() throws Exception {
        return process(null, null);
    }

    public Object process(Object payload) throws Exception {
        return process(payload, null);
    }

    public Object process(Object payload, Map<String, Object> properties) throws Exception {
        // Properties is null when called through the shorter overloads. The event is ONE_WAY and
        // tied to the flow construct injected through setFlowConstruct.
        MuleEvent event = processEvent(new DefaultMuleEvent(new DefaultMuleMessage(payload, properties, null, null, muleContext),
                MessageExchangePattern.ONE_WAY, flowConstruct));
        // Returns null when the listener yields no event; otherwise returns the payload after the
        // flow has run.
        return event != null ? event.getMessage().getPayload() : null;
    }

    public MuleEvent processEvent(MuleEvent event) throws MuleException {
        return messageProcessor.process(event);
    }
}
