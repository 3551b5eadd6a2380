/*
 * Converts a Blob payload into a File by delegating to RenterioConnector.blobToFile. The output
 * data type is read by reflection from that method's return type. The constructor fixes the
 * accepted source type and the output type once. doTransform then does the conversion for each
 * message, and the weighting pair gives Mule a rank for this transformer when it discovers
 * transformers automatically.
 */
package org.renterio.mule.transformers;

import java.io.File;
import java.lang.reflect.Method;

import org.mule.api.transformer.DataType;
import org.mule.api.transformer.DiscoverableTransformer;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.CoreMessages;
import org.mule.transformer.AbstractTransformer;
import org.mule.transformer.types.DataTypeFactory;
import org.renterio.ecm.automation.client.model.Blob;
import org.renterio.mule.RenterioConnector;

/**
 * Converts an automation-client Blob into a java.io.File through RenterioConnector.blobToFile.
 * Because it is discoverable, Mule can select it automatically.
 */
public class BlobToFileTransformer extends AbstractTransformer implements
		DiscoverableTransformer {

	/**
	 * Default rank returned to Mule's transformer discovery; it is held per instance and changed
	 * only through setPriorityWeighting.
	 */
	private int weighting = 6;

	public BlobToFileTransformer() {
		registerSourceType(DataTypeFactory.create(Blob.class));
		try {
			// Reading the return type from the connector method keeps the output data type matched
			// to whatever blobToFile declares. If that method is renamed or its parameter type
			// changes, construction fails here with a RuntimeException.
			Method method = RenterioConnector.class.getMethod("blobToFile",
					new Class[] { Blob.class });
			DataType<?> dataType = DataTypeFactory.createFromReturnType(method);
			setReturnDataType(dataType);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("Unable to find method blobToFile");
		}
		setName("BlobToFileTransformer");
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
		File result = null;
		try {
			result = RenterioConnector.blobToFile((Blob) src);
		} catch (Exception exception) {
			throw new TransformerException(CoreMessages.transformFailed(
					src.getClass().getName(), "java.io.File"), this, exception);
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
