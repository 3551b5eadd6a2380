/*
 * Supplies fixed module and DevKit metadata strings through MetadataAware, layered on top of the
 * capabilities adapter so the connector can report its identity.
 */
package org.renterio.mule.adapters;

import org.mule.api.MetadataAware;

public class RenterioConnectorMetadataAdapater extends
		RenterioConnectorCapabilitiesAdapter implements MetadataAware {

	/**
	* Module Name
	*/
	private static final String MODULE_NAME = "Renterio";
	/**
	 * Each getter returns its compile-time constant, so a value changes only by editing the
	 * constant and rebuilding.
	 */
	public String getModuleName() {
		return MODULE_NAME;
	}

	/**
	* Module Version
	*/
	private static final String MODULE_VERSION = "1.3-SNAPSHOT";
	public String getModuleVersion() {
		return MODULE_VERSION;
	}

	/**
	* Devkit Version
	*/
	private static final String DEVKIT_VERSION = "3.5.1";
	public String getDevkitVersion() {
		return DEVKIT_VERSION;
	}

	/**
	* Devkit build number
	*/
	private static final String DEVKIT_BUILD = "UNNAMED.1967.45d0eb0";
	public String getDevkitBuild() {
		return DEVKIT_BUILD;
	}

	/**
	* Minimum Mule Version
	*/
	private static final String MIN_MULE_VERSION = "3.5.0";
	public String getMinMuleVersion() {
		return MIN_MULE_VERSION;
	}
}
