/*
 * Converts a Documents result into a List of Maps keyed by String by delegating to
 * RenterioConnector.documentsToListOfMap. The constructor registers Documents as the only source
 * type and copies the output data type from the connector method's return type by reflection, so
 * the two stay in step. doTransform runs per message and wraps any failure in a
 * TransformerException, including a cast failure on a payload of the wrong type.
 */
package org.renterio.mule.transformers;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.mule.api.transformer.DataType;
import org.mule.api.transformer.DiscoverableTransformer;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.CoreMessages;
import org.mule.transformer.AbstractTransformer;
import org.mule.transformer.types.DataTypeFactory;
import org.renterio.ecm.automation.client.model.Documents;
import org.renterio.mule.RenterioConnector;

/**
 * Converts a Documents result into a list of maps through RenterioConnector.documentsToListOfMap.
 * Because it is discoverable, Mule can select it automatically.
 */
public class DocumentsToListOfMapTransformer extends AbstractTransformer implements
		DiscoverableTransformer {

	private int weighting = 6;

	public DocumentsToListOfMapTransformer() {
		registerSourceType(DataTypeFactory.create(Documents.class));
		try {
			// The lookup needs the exact parameter list, so changing the parameters of
			// documentsToListOfMap makes this constructor throw a RuntimeException.
			Method method = RenterioConnector.class.getMethod("documentsToListOfMap",
					new Class[] { Documents.class });
			DataType<?> dataType = DataTypeFactory.createFromReturnType(method);
			setReturnDataType(dataType);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("Unable to find method documentsToListOfMap");
		}
		setName("DocumentsToListOfMapTransformer");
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
		List<Map<String, Object>> result = null;
		try {
			result = RenterioConnector.documentsToListOfMap((Documents) src);
		} catch (Exception exception) {
			// The target type is spelled out as text because the generic List of Maps type has no
			// class literal whose name could be taken.
			throw new TransformerException(CoreMessages.transformFailed(
					src.getClass().getName(), "java.util.List<java.util.Map<java.lang.String,java.lang.Object>>"), this, exception);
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
