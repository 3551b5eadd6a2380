/*
 * Turns a createVersion element into a prototype-scoped bean definition for
 * CreateVersionMessageProcessor. It maps the doc and increment attributes, plus the optional
 * username and password, onto same-named properties before attaching the definition as a message
 * processor.
 */
package org.renterio.mule.config;

import org.mule.security.oauth.config.AbstractDevkitBasedDefinitionParser;
import org.renterio.mule.processors.CreateVersionMessageProcessor;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class CreateVersionDefinitionParser extends AbstractDevkitBasedDefinitionParser {
    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext) {
        BeanDefinitionBuilder bean = BeanDefinitionBuilder.rootBeanDefinition(CreateVersionMessageProcessor.class.getName());
        // Matches the connector method createVersion, whose doc and increment parameters mirror
        // the two attributes read below.
        bean.addConstructorArgValue("createVersion");
        bean.setScope("prototype");

        parseConfigRef(element, bean);
        parseProperty(bean, element, "doc", "doc");
        parseProperty(bean, element, "increment", "increment");

        // username and password are per-operation attributes, read the same way as the operation's
        // own attributes.
        parseProperty(bean, element, "username", "username");
        parseProperty(bean, element, "password", "password");
        BeanDefinition beanDefinition = bean.getBeanDefinition();
        setNoRecurseOnDefinition(beanDefinition);
        attachProcessorDefinition(parserContext, beanDefinition);
        return beanDefinition;
    }

}
