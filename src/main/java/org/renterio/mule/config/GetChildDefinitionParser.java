/*
 * Turns a getChild element into a prototype-scoped bean definition for GetChildMessageProcessor.
 * It copies doc and name, plus the optional username and password, into same-named properties and
 * attaches the definition as a message processor.
 */
package org.renterio.mule.config;

import org.mule.security.oauth.config.AbstractDevkitBasedDefinitionParser;
import org.renterio.mule.processors.GetChildMessageProcessor;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class GetChildDefinitionParser extends AbstractDevkitBasedDefinitionParser {
    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext) {
        BeanDefinitionBuilder bean = BeanDefinitionBuilder.rootBeanDefinition(GetChildMessageProcessor.class.getName());
        // Matches the connector method getChild, which sends name as the operation's "name"
        // parameter.
        bean.addConstructorArgValue("getChild");
        // Prototype scope hands out a new processor instance on each request.
        bean.setScope("prototype");

        parseConfigRef(element, bean);
        parseProperty(bean, element, "doc", "doc");
        parseProperty(bean, element, "name", "name");

        parseProperty(bean, element, "username", "username");
        parseProperty(bean, element, "password", "password");
        BeanDefinition beanDefinition = bean.getBeanDefinition();
        setNoRecurseOnDefinition(beanDefinition);
        attachProcessorDefinition(parserContext, beanDefinition);
        return beanDefinition;
    }

}
