/*
 * Wraps a String payload into a RenterioBlob by delegating to RenterioConnector.stringToBlob. The
 * constructor registers String as the only source type and takes the output data type from
 * stringToBlob's return type by reflection. If that method cannot be found with a String
 * parameter, the constructor throws a RuntimeException. doTransform runs once per message, and the
 * weighting accessors expose the rank Mule uses when discovering transformers.
 */
package org.renterio.mule.transformers;

import java.lang.reflect.Method;

import org.mule.api.transformer.DataType;
import org.mule.api.transformer.DiscoverableTransformer;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.CoreMessages;
import org.mule.transformer.AbstractTransformer;
import org.mule.transformer.types.DataTypeFactory;
import org.renterio.mule.RenterioConnector;
import org.renterio.mule.blob.RenterioBlob;

/**
 * Wraps a String payload into a RenterioBlob through RenterioConnector.stringToBlob.
 */
public class StringToBlobTransformer extends AbstractTransformer implements
		DiscoverableTransformer {

	/**
	 * This is the same default weighting as the other Renterio transformers. setPriorityWeighting can
	 * change it per instance.
	 */
	private int weighting = 6;

	public StringToBlobTransformer() {
		registerSourceType(DataTypeFactory.create(String.class));
		try {
			Method method = RenterioConnector.class.getMethod("stringToBlob",
					new Class[] { String.class });
			DataType<?> dataType = DataTypeFactory.createFromReturnType(method);
			setReturnDataType(dataType);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("Unable to find method stringToBlob");
		}
		setName("StringToBlobTransformer");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.mule.transformer.AbstractTransformer#doTransform(java.lang.Object,
	 * java.lang.String)
	 */
	@Override
	protected Object doTransform(Object src, String encoding)
			throws TransformerException {
		RenterioBlob result = null;
		try {
			// A payload that is not a String fails this cast. That exception is caught below and
			// rewrapped, so a wrong payload surfaces as a TransformerException naming its class.
			result = RenterioConnector.stringToBlob((String) src);
		} catch (Exception exception) {
			throw new TransformerException(CoreMessages.transformFailed(
					src.getClass().getName(), "org.renterio.mule.blob.RenterioBlob"),
					this, exception);
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.mule.api.transformer.DiscoverableTransformer#getPriorityWeighting()
	 */
	public int getPriorityWeighting() {
		return weighting;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.mule.api.transformer.DiscoverableTransformer#setPriorityWeighting
	 * (int)
	 */
	public void setPriorityWeighting(int weighting) {
		this.weighting = weighting;
	}

}
