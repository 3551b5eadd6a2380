/*
 * Turns a blobToPdf configuration element into a Spring bean definition for
 * BlobToPdfMessageProcessor and attaches it as a message processor. The element's attributes
 * become bean properties, and the blobOrDoc reference is turned into an expression.
 */
package org.renterio.mule.config;

import org.mule.security.oauth.config.AbstractDevkitBasedDefinitionParser;
import org.renterio.mule.processors.BlobToPdfMessageProcessor;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class BlobToPdfDefinitionParser extends AbstractDevkitBasedDefinitionParser {
    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext) {
        BeanDefinitionBuilder bean = BeanDefinitionBuilder.rootBeanDefinition(BlobToPdfMessageProcessor.class.getName());
        bean.addConstructorArgValue("blobToPdf");
        // Prototype scope gives each use of the definition its own processor instance.
        bean.setScope("prototype");

        parseConfigRef(element, bean);
        if (hasAttribute(element, "blobOrDoc-ref")) {
            // A value that starts with "#" is already an expression and is kept as is; a plain
            // name such as myBlob becomes "#[registry:myBlob]", a lookup of that registry entry.
            if (element.getAttribute("blobOrDoc-ref").startsWith("#")) {
                bean.addPropertyValue("blobOrDoc", element.getAttribute("blobOrDoc-ref"));
            } else {
                bean.addPropertyValue("blobOrDoc", "#[registry:" + element.getAttribute("blobOrDoc-ref") + "]");
            }
        }

        parseProperty(bean, element, "username", "username");
        parseProperty(bean, element, "password", "password");
        BeanDefinition beanDefinition = bean.getBeanDefinition();
        setNoRecurseOnDefinition(beanDefinition);
        attachProcessorDefinition(parserContext, beanDefinition);
        return beanDefinition;
    }

}
