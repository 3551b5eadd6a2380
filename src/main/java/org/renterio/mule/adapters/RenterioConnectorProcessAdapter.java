/*
 * Builds process templates that run a callback directly against this connector instance.
 * getProcessTemplate returns an anonymous template whose two execute overloads both hand the
 * captured instance to the callback and return its result.
 */
package org.renterio.mule.adapters;

import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.devkit.ProcessAdapter;
import org.mule.api.devkit.ProcessTemplate;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.routing.filter.Filter;
import org.mule.security.oauth.callback.ProcessCallback;

/**
 * <p/> A <code>RenterioConnectorProcessAdapter</code> adds support for the connector to be used in
 * processors requiring {@link org.mule.api.devkit.ProcessAdapter}. </p>
 * 
 */
public class RenterioConnectorProcessAdapter extends RenterioConnectorLifecycleAdapter
		implements ProcessAdapter<RenterioConnectorCapabilitiesAdapter> {

	/**
	 * ProcessTemplate getter
	 */
	public <P> ProcessTemplate<P, RenterioConnectorCapabilitiesAdapter> getProcessTemplate() {
		// Captured as a final local so the anonymous template can reach the outer instance; every
		// template this adapter returns uses this same object.
		final RenterioConnectorCapabilitiesAdapter object = this;
		return new ProcessTemplate<P, RenterioConnectorCapabilitiesAdapter>() {

			// The message processor and event are not used; the callback's result is returned as
			// is, and any exception it throws propagates unchanged.
			public P execute(
					ProcessCallback<P, RenterioConnectorCapabilitiesAdapter> processCallback,
					MessageProcessor messageProcessor, MuleEvent event)
					throws Exception {
				return processCallback.process(object);
			}

			// Same behaviour for the filter path: the filter and message are not used.
			public P execute(
					ProcessCallback<P, RenterioConnectorCapabilitiesAdapter> processCallback,
					Filter filter, MuleMessage message) throws Exception {
				return processCallback.process(object);
			}
		};
	}
}
