/*
 * Starts one Mule context per test class from renterio-test.xml and gives tests two helpers. run
 * sends a payload and name/value flow variables through a named flow and returns its final
 * payload. create makes a document through the create flow.
 */
package org.renterio.mule;

import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.MessageExchangePattern;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.config.spring.SpringXmlConfigurationBuilder;
import org.mule.construct.Flow;
import org.mule.context.DefaultMuleContextFactory;
import org.renterio.ecm.automation.client.model.Document;

public abstract class MuleFlowTestCase {

    protected static MuleContext muleContext;

    @BeforeClass
    public static void startMule() throws Exception {
        muleContext = new DefaultMuleContextFactory().createMuleContext(new SpringXmlConfigurationBuilder("renterio-test.xml"));
        muleContext.start();
    }

    @AfterClass
    public static void stopMule() {
        muleContext.dispose();
    }

    protected Object run(String flowName, Object payload, Object... flowVars) throws Exception {
        Flow flow = (Flow) muleContext.getRegistry().lookupFlowConstruct(flowName);
        MuleEvent event = new DefaultMuleEvent(new DefaultMuleMessage(payload, muleContext), MessageExchangePattern.REQUEST_RESPONSE, flow);
        // flowVars alternates names and values; an odd count throws ArrayIndexOutOfBoundsException
        // on the last name.
        for (int i = 0; i < flowVars.length; i += 2) {
            event.setFlowVariable((String) flowVars[i], flowVars[i + 1]);
        }
        return flow.process(event).getMessage().getPayload();
    }

    protected Document create(Object parent, String type, String title) throws Exception {
        // A Document parent is sent by its path and anything else as it stands; an untitled
        // document gets a random UUID name so it never clashes.
        return (Document) run("create", parent instanceof Document ? ((Document) parent).getPath() : parent,
                "type", type, "name", title != null ? title : UUID.randomUUID().toString(), "title", title);
    }
}
