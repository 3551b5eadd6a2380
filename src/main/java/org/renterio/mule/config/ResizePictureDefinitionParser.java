/*
 * Builds a prototype-scoped bean definition for ResizePictureMessageProcessor from one XML
 * element, with "resizePicture" as the constructor argument. maxWidth, maxHeight and the
 * credentials are mapped by identical names, while the blobOrDoc reference gets its own resolution
 * step.
 */
package org.renterio.mule.config;

import org.mule.security.oauth.config.AbstractDevkitBasedDefinitionParser;
import org.renterio.mule.processors.ResizePictureMessageProcessor;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class ResizePictureDefinitionParser extends AbstractDevkitBasedDefinitionParser {
    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext) {
        BeanDefinitionBuilder bean = BeanDefinitionBuilder.rootBeanDefinition(ResizePictureMessageProcessor.class.getName());
        bean.addConstructorArgValue("resizePicture");
        bean.setScope("prototype");

        parseConfigRef(element, bean);
        // A value that starts with # is kept as an expression; any other value is wrapped as a
        // registry lookup, so blobOrDoc-ref="pic" becomes "#[registry:pic]". Without the
        // attribute, the property stays unset.
        if (hasAttribute(element, "blobOrDoc-ref")) {
            if (element.getAttribute("blobOrDoc-ref").startsWith("#")) {
                bean.addPropertyValue("blobOrDoc", element.getAttribute("blobOrDoc-ref"));
            } else {
                bean.addPropertyValue("blobOrDoc", "#[registry:" + element.getAttribute("blobOrDoc-ref") + "]");
            }
        }
        parseProperty(bean, element, "maxWidth", "maxWidth");
        parseProperty(bean, element, "maxHeight", "maxHeight");

        parseProperty(bean, element, "username", "username");
        parseProperty(bean, element, "password", "password");
        // The definition is read only after every property has been added, so the steps below work
        // on the full set.
        BeanDefinition beanDefinition = bean.getBeanDefinition();
        setNoRecurseOnDefinition(beanDefinition);
        attachProcessorDefinition(parserContext, beanDefinition);
        return beanDefinition;
    }

}
