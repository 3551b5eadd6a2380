/*
 * Turns one XML configuration element into a Spring bean definition for
 * PageProviderMessageProcessor, with the string "pageProvider" as its only constructor argument.
 * Scalar attributes go through the inherited helpers under identical attribute and property names.
 * The query-params and sort-info blocks become string lists. The finished definition then passes
 * through the inherited steps before it is returned.
 */
package org.renterio.mule.config;

import org.mule.security.oauth.config.AbstractDevkitBasedDefinitionParser;
import org.renterio.mule.processors.PageProviderMessageProcessor;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class PageProviderDefinitionParser extends AbstractDevkitBasedDefinitionParser {
    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext) {
        BeanDefinitionBuilder bean = BeanDefinitionBuilder.rootBeanDefinition(PageProviderMessageProcessor.class.getName());
        bean.addConstructorArgValue("pageProvider");
        // Prototype scope makes Spring create a new processor for each reference, so the values
        // set on one instance are not shared with another.
        bean.setScope("prototype");

        parseConfigRef(element, bean);
        parseProperty(bean, element, "pageProviderName", "pageProviderName");
        parseProperty(bean, element, "page", "page");
        parseProperty(bean, element, "pageSize", "pageSize");

        // The wrapper element is query-params and each item is query-param; each item adds its
        // text content as one list entry.
        parseListAndSetProperty(element, bean, "queryParams", "query-params", "query-param", new ParseDelegate<String>() {
            @Override
            public String parse(Element element) {
                return element.getTextContent();
            }
        });
        // Here one name, sort-info, is given both for the wrapper element and for its items.
        parseListAndSetProperty(element, bean, "sortInfo", "sort-info", "sort-info", new ParseDelegate<String>() {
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
