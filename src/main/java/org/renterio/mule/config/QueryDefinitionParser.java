/*
 * Turns a query element into a QueryMessageProcessor definition. It reads the query string, page
 * and pageSize, builds queryParams and sortInfo string lists from nested elements, and takes the
 * optional username and password before attaching the processor to the flow.
 */
package org.renterio.mule.config;

import org.mule.security.oauth.config.AbstractDevkitBasedDefinitionParser;
import org.renterio.mule.processors.QueryMessageProcessor;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class QueryDefinitionParser extends AbstractDevkitBasedDefinitionParser {
    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext) {
        BeanDefinitionBuilder bean = BeanDefinitionBuilder.rootBeanDefinition(QueryMessageProcessor.class.getName());
        // The constructor receives the operation name "query", which is a different value from the
        // query attribute parsed below.
        bean.addConstructorArgValue("query");
        bean.setScope("prototype");

        parseConfigRef(element, bean);
        parseProperty(bean, element, "query", "query");
        parseProperty(bean, element, "page", "page");
        parseProperty(bean, element, "pageSize", "pageSize");
        // Every query-param element under query-params becomes one string in queryParams, taken
        // from its text content; an element with text "42" adds "42".
        parseListAndSetProperty(element, bean, "queryParams", "query-params", "query-param", new ParseDelegate<String>() {
            @Override
            public String parse(Element element) {
                return element.getTextContent();
            }
        });
        // The list element and each item are both named sort-info; each item contributes its text
        // content as one entry of sortInfo.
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
