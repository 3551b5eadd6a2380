/*
 * Builds a RenterioBlob from a File, a FileInputStream or a byte array by passing the payload
 * unchanged to RenterioConnector.fileToBlob, which takes an Object. The constructor registers the
 * three source types and derives the output data type from fileToBlob's return type by reflection.
 * doTransform is then called per message, and the weighting pair gives Mule a rank when it
 * discovers transformers.
 */
package org.renterio.mule.transformers;

import java.io.File;
import java.io.FileInputStream;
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
 * Turns a File, FileInputStream or byte array into a RenterioBlob through RenterioConnector.fileToBlob.
 */
public class FileToBlobTransformer extends AbstractTransformer implements
		DiscoverableTransformer {

	private int weighting = 6;

	public FileToBlobTransformer() {
		registerSourceType(DataTypeFactory.create(File.class));
		registerSourceType(DataTypeFactory.create(FileInputStream.class));
		registerSourceType(DataTypeFactory.create(byte[].class));
		try {
			// The connector method is found by its Object parameter, so one lookup serves all
			// three registered source types and doTransform needs no cast.
			Method method = RenterioConnector.class.getMethod("fileToBlob",
					new Class[] { Object.class });
			DataType<?> dataType = DataTypeFactory.createFromReturnType(method);
			setReturnDataType(dataType);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("Unable to find method fileToBlob");
		}
		setName("FileToBlobTransformer");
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
			// With no cast, any payload that reaches this call goes to fileToBlob as is. An
			// exception it throws becomes a TransformerException that names the payload's class.
			result = RenterioConnector.fileToBlob(src);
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
