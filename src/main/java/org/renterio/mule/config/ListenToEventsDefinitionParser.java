/*
 * Builds a message source rather than a processor. ListenToEventsMessageSource gets a list of
 * event names from nested event elements, together with the config reference and optional
 * credentials, and is attached as the flow's source.
 */
package org.renterio.mule.config;

import org.mule.security.oauth.config.AbstractDevkitBasedDefinitionParser;
import org.renterio.mule.sources.ListenToEventsMessageSource;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class ListenToEventsDefinitionParser extends AbstractDevkitBasedDefinitionParser {
    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext) {
        BeanDefinitionBuilder bean = BeanDefinitionBuilder.rootBeanDefinition(ListenToEventsMessageSource.class.getName());
        // Unlike the processor parsers, no operation name is passed to the constructor.
        bean.setScope("prototype");

        parseConfigRef(element, bean);
        // Each event child inside events adds its text content as one list entry, so children with
        // texts "a" and "b" produce the list ["a","b"].
        parseListAndSetProperty(element, bean, "events", "events", "event", new ParseDelegate<String>() {
            @Override
            public String parse(Element element) {
                return element.getTextContent();
            }
        });

        parseProperty(bean, element, "username", "username");
        parseProperty(bean, element, "password", "password");
        BeanDefinition beanDefinition = bean.getBeanDefinition();
        setNoRecurseOnDefinition(beanDefinition);
        attachSourceDefinition(parserContext, beanDefinition);
        return beanDefinition;
    }

}
