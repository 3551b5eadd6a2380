/*
 * Builds a prototype-scoped bean definition for StartWorkflowMessageProcessor from one XML
 * element. docRef, workflowId, start and the credentials are copied by identical names, and a
 * nested wf-vars block is turned into a map property.
 */
package org.renterio.mule.config;

import org.mule.security.oauth.config.AbstractDevkitBasedDefinitionParser;
import org.renterio.mule.processors.StartWorkflowMessageProcessor;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class StartWorkflowDefinitionParser extends AbstractDevkitBasedDefinitionParser {
    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext) {
        BeanDefinitionBuilder bean = BeanDefinitionBuilder.rootBeanDefinition(StartWorkflowMessageProcessor.class.getName());
        // The string startWorkflow is the single constructor argument of the definition.
        bean.addConstructorArgValue("startWorkflow");
        bean.setScope("prototype");

        parseConfigRef(element, bean);
        parseProperty(bean, element, "docRef", "docRef");
        parseProperty(bean, element, "workflowId", "workflowId");
        parseProperty(bean, element, "start", "start");
        // wf-vars becomes the map property wfVars, built from wf-var children with each child's
        // text content as the value; the inherited helper decides how each entry's key is chosen.
        parseMapAndSetProperty(element, bean, "wfVars", "wf-vars", "wf-var", new ParseDelegate<String>() {
            @Override
            public String parse(Element element) {
                return element.getTextContent();
            }
        });

        parseProperty(bean, element, "username", "username");
        parseProperty(bean, element, "password", "password");
        BeanDefinition beanDefinition = bean.getBeanDefinition();
        setNoRecurseOnDefinition(beanDefinition);
        attachProcessorDefinition(parserContext, beanDefinition);
        return beanDefinition;
    }

}
