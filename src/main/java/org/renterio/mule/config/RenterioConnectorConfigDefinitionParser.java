/*
 * Builds the connector's configuration bean: a single RenterioConnectorConnectionManager for each
 * config element. It holds the server URL and the default username and password that processors
 * fall back on.
 */
package org.renterio.mule.config;

import org.mule.security.oauth.config.AbstractDevkitBasedDefinitionParser;
import org.renterio.mule.connectivity.RenterioConnectorConnectionManager;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class RenterioConnectorConfigDefinitionParser extends AbstractDevkitBasedDefinitionParser {
    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext) {
        parseConfigName(element);
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.rootBeanDefinition(RenterioConnectorConnectionManager.class.getName());
        // Singleton scope means every processor referencing this config shares one manager and
        // therefore one connection pool.
        builder.setScope(BeanDefinition.SCOPE_SINGLETON);
        // These let the container run the manager's initialise and dispose methods; initialise is
        // what creates the pool.
        setInitMethodIfNeeded(builder, RenterioConnectorConnectionManager.class);
        setDestroyMethodIfNeeded(builder, RenterioConnectorConnectionManager.class);
        parseProperty(builder, element, "serverUrl", "serverUrl");
        parseProperty(builder, element, "username", "username");
        parseProperty(builder, element, "password", "password");
        BeanDefinition definition = builder.getBeanDefinition();
        setNoRecurseOnDefinition(definition);
        // Unlike the processor parsers, this definition is returned without being attached to a
        // flow.
        return definition;
    }

}
