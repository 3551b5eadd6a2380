/*
 * Maps a createDocument element to a prototype-scoped bean definition for
 * CreateDocumentMessageProcessor. It copies the parentRef, docType and docName attributes and
 * collects the nested property entries into a map property named properties, then attaches the
 * definition as a message processor.
 */
package org.renterio.mule.config;

import org.mule.security.oauth.config.AbstractDevkitBasedDefinitionParser;
import org.renterio.mule.processors.CreateDocumentMessageProcessor;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class CreateDocumentDefinitionParser extends AbstractDevkitBasedDefinitionParser {
    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext) {
        BeanDefinitionBuilder bean = BeanDefinitionBuilder.rootBeanDefinition(CreateDocumentMessageProcessor.class.getName());
        // The argument matches the connector method createDocument.
        bean.addConstructorArgValue("createDocument");
        bean.setScope("prototype");

        parseConfigRef(element, bean);
        parseProperty(bean, element, "parentRef", "parentRef");
        parseProperty(bean, element, "docType", "docType");
        parseProperty(bean, element, "docName", "docName");
        // The delegate reads each nested property element's text content, so every map value
        // arrives as a String, even though the connector method accepts Map<String, Object>.
        parseMapAndSetProperty(element, bean, "properties", "properties", "property", new ParseDelegate<String>() {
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
