/*
 * Maps one XML element to a prototype-scoped bean definition for SetPermissionMessageProcessor,
 * using "setPermission" as the constructor argument and copying each scalar attribute to a
 * property of the same name.
 */
package org.renterio.mule.config;

import org.mule.security.oauth.config.AbstractDevkitBasedDefinitionParser;
import org.renterio.mule.processors.SetPermissionMessageProcessor;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class SetPermissionDefinitionParser extends AbstractDevkitBasedDefinitionParser {
    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext) {
        BeanDefinitionBuilder bean = BeanDefinitionBuilder.rootBeanDefinition(SetPermissionMessageProcessor.class.getName());
        bean.addConstructorArgValue("setPermission");
        bean.setScope("prototype");

        parseConfigRef(element, bean);
        // doc, user, permission, acl and granted each go through the helper one at a time; this
        // parser reads no nested list or map elements.
        parseProperty(bean, element, "doc", "doc");
        parseProperty(bean, element, "user", "user");
        parseProperty(bean, element, "permission", "permission");
        parseProperty(bean, element, "acl", "acl");
        parseProperty(bean, element, "granted", "granted");

        parseProperty(bean, element, "username", "username");
        parseProperty(bean, element, "password", "password");
        // The definition is taken from the builder only after all properties are in place, then
        // handed to the inherited steps and returned to Spring.
        BeanDefinition beanDefinition = bean.getBeanDefinition();
        setNoRecurseOnDefinition(beanDefinition);
        attachProcessorDefinition(parserContext, beanDefinition);
        return beanDefinition;
    }

}
