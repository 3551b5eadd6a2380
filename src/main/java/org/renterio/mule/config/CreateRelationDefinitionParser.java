/*
 * Converts a createRelation element into a prototype-scoped bean definition for
 * CreateRelationMessageProcessor. subject and predicate are copied from attributes, while the
 * object arrives through an object-ref attribute that is turned into an expression. The definition
 * is then attached as a processor.
 */
package org.renterio.mule.config;

import org.mule.security.oauth.config.AbstractDevkitBasedDefinitionParser;
import org.renterio.mule.processors.CreateRelationMessageProcessor;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class CreateRelationDefinitionParser extends AbstractDevkitBasedDefinitionParser {
    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext) {
        BeanDefinitionBuilder bean = BeanDefinitionBuilder.rootBeanDefinition(CreateRelationMessageProcessor.class.getName());
        bean.addConstructorArgValue("createRelation");
        bean.setScope("prototype");

        parseConfigRef(element, bean);
        parseProperty(bean, element, "subject", "subject");
        parseProperty(bean, element, "predicate", "predicate");
        // Without object-ref, no object property is set at all.
        if (hasAttribute(element, "object-ref")) {
            // A reference that already starts with "#" is taken as an expression; a bare name such
            // as targetDoc is wrapped as "#[registry:targetDoc]" so that object is looked up.
            if (element.getAttribute("object-ref").startsWith("#")) {
                bean.addPropertyValue("object", element.getAttribute("object-ref"));
            } else {
                bean.addPropertyValue("object", "#[registry:" + element.getAttribute("object-ref") + "]");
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
