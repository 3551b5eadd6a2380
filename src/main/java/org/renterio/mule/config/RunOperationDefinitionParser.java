/*
 * Builds the runOperation processor definition. It reads an operation id, an input given as a
 * reference that becomes a Mule expression, a map of named params from nested param elements, and
 * optional credentials, then attaches the bean to the flow as a processor.
 */
package org.renterio.mule.config;

import org.mule.security.oauth.config.AbstractDevkitBasedDefinitionParser;
import org.renterio.mule.processors.RunOperationMessageProcessor;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class RunOperationDefinitionParser extends AbstractDevkitBasedDefinitionParser {
    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext) {
        BeanDefinitionBuilder bean = BeanDefinitionBuilder.rootBeanDefinition(RunOperationMessageProcessor.class.getName());
        bean.addConstructorArgValue("runOperation");
        bean.setScope("prototype");

        parseConfigRef(element, bean);
        parseProperty(bean, element, "operationId", "operationId");
        // A missing input-ref leaves input unset. A value starting with "#" is kept verbatim as an
        // expression; any other value is wrapped as a registry lookup, so input-ref="payloadBean"
        // becomes "#[registry:payloadBean]".
        if (hasAttribute(element, "input-ref")) {
            if (element.getAttribute("input-ref").startsWith("#")) {
                bean.addPropertyValue("input", element.getAttribute("input-ref"));
            } else {
                bean.addPropertyValue("input", "#[registry:" + element.getAttribute("input-ref") + "]");
            }
        }
        // Each param child of params becomes one map entry. The delegate supplies only the entry's
        // value, which is the element's text content.
        parseMapAndSetProperty(element, bean, "params", "params", "param", new ParseDelegate<String>() {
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
