/*
 * Converts a publish element into a prototype-scoped PublishMessageProcessor definition. It copies
 * doc, section and override plus the optional credentials, and hooks the result into the
 * surrounding flow as a message processor.
 */
package org.renterio.mule.config;

import org.mule.security.oauth.config.AbstractDevkitBasedDefinitionParser;
import org.renterio.mule.processors.PublishMessageProcessor;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class PublishDefinitionParser extends AbstractDevkitBasedDefinitionParser {
    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext) {
        BeanDefinitionBuilder bean = BeanDefinitionBuilder.rootBeanDefinition(PublishMessageProcessor.class.getName());
        bean.addConstructorArgValue("publish");
        bean.setScope("prototype");

        parseConfigRef(element, bean);
        parseProperty(bean, element, "doc", "doc");
        parseProperty(bean, element, "section", "section");
        parseProperty(bean, element, "override", "override");

        // Per-operation credentials; when either one is null, the connection manager substitutes
        // its configured default for that field alone and picks the pooled connection by the
        // resulting pair.
        parseProperty(bean, element, "username", "username");
        parseProperty(bean, element, "password", "password");
        BeanDefinition beanDefinition = bean.getBeanDefinition();
        setNoRecurseOnDefinition(beanDefinition);
        attachProcessorDefinition(parserContext, beanDefinition);
        return beanDefinition;
    }

}
