/*
 * Produces a prototype-scoped bean definition for SetBlobMessageProcessor with the constructor
 * argument "setBlob". It maps doc, xpath and the credentials by identical attribute and property
 * names, and turns blob-ref into an expression.
 */
package org.renterio.mule.config;

import org.mule.security.oauth.config.AbstractDevkitBasedDefinitionParser;
import org.renterio.mule.processors.SetBlobMessageProcessor;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class SetBlobDefinitionParser extends AbstractDevkitBasedDefinitionParser {
    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext) {
        BeanDefinitionBuilder bean = BeanDefinitionBuilder.rootBeanDefinition(SetBlobMessageProcessor.class.getName());
        bean.addConstructorArgValue("setBlob");
        // Prototype scope gives each use its own processor instance holding its own configured
        // values.
        bean.setScope("prototype");

        parseConfigRef(element, bean);
        parseProperty(bean, element, "doc", "doc");
        // "#[payload]" passes through unchanged, while "b1" is stored as "#[registry:b1]"; when
        // blob-ref is absent, no blob property is set.
        if (hasAttribute(element, "blob-ref")) {
            if (element.getAttribute("blob-ref").startsWith("#")) {
                bean.addPropertyValue("blob", element.getAttribute("blob-ref"));
            } else {
                bean.addPropertyValue("blob", "#[registry:" + element.getAttribute("blob-ref") + "]");
            }
        }
        parseProperty(bean, element, "xpath", "xpath");

        parseProperty(bean, element, "username", "username");
        parseProperty(bean, element, "password", "password");
        BeanDefinition beanDefinition = bean.getBeanDefinition();
        setNoRecurseOnDefinition(beanDefinition);
        attachProcessorDefinition(parserContext, beanDefinition);
        return beanDefinition;
    }

}
