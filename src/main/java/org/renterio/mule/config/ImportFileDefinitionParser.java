/*
 * Builds the importFile processor definition from its element. Besides overwrite and the optional
 * credentials, it reads blobOrDoc-ref, a reference attribute that is stored as a Mule expression
 * instead of as literal text.
 */
package org.renterio.mule.config;

import org.mule.security.oauth.config.AbstractDevkitBasedDefinitionParser;
import org.renterio.mule.processors.ImportFileMessageProcessor;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class ImportFileDefinitionParser extends AbstractDevkitBasedDefinitionParser {
    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext) {
        BeanDefinitionBuilder bean = BeanDefinitionBuilder.rootBeanDefinition(ImportFileMessageProcessor.class.getName());
        bean.addConstructorArgValue("importFile");
        bean.setScope("prototype");

        parseConfigRef(element, bean);
        // An absent blobOrDoc-ref adds no property. A value starting with "#" is already an
        // expression and is kept as written; any other value is treated as a registry object name,
        // so blobOrDoc-ref="myFile" becomes "#[registry:myFile]".
        if (hasAttribute(element, "blobOrDoc-ref")) {
            if (element.getAttribute("blobOrDoc-ref").startsWith("#")) {
                bean.addPropertyValue("blobOrDoc", element.getAttribute("blobOrDoc-ref"));
            } else {
                bean.addPropertyValue("blobOrDoc", "#[registry:" + element.getAttribute("blobOrDoc-ref") + "]");
            }
        }
        parseProperty(bean, element, "overwrite", "overwrite");

        parseProperty(bean, element, "username", "username");
        parseProperty(bean, element, "password", "password");
        BeanDefinition beanDefinition = bean.getBeanDefinition();
        setNoRecurseOnDefinition(beanDefinition);
        attachProcessorDefinition(parserContext, beanDefinition);
        return beanDefinition;
    }

}
