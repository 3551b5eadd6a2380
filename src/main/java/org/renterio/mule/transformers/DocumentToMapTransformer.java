/*
 * Converts a Document into a map by calling RenterioConnector.documentToMap. It is registered with
 * Mule as a discoverable transformer from Document to that method's return type.
 */
package org.renterio.mule.transformers;

import java.lang.reflect.Method;
import java.util.Map;

import org.mule.api.transformer.DataType;
import org.mule.api.transformer.DiscoverableTransformer;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.CoreMessages;
import org.mule.transformer.AbstractTransformer;
import org.mule.transformer.types.DataTypeFactory;
import org.renterio.ecm.automation.client.model.Document;
import org.renterio.mule.RenterioConnector;

public class DocumentToMapTransformer extends AbstractTransformer implements
		DiscoverableTransformer {

	/**
	 * Default priority used by Mule when several discoverable transformers match the same source
	 * and return types; setPriorityWeighting can change it.
	 */
	private int weighting = 6;

	public DocumentToMapTransformer() {
		registerSourceType(DataTypeFactory.create(Document.class));
		try {
			Method method = RenterioConnector.class.getMethod("documentToMap",
					new Class[] { Document.class });
			// The return data type comes by reflection from documentToMap's declared return type,
			// so the two stay in step; if the method is missing, construction fails.
			DataType<?> dataType = DataTypeFactory.createFromReturnType(method);
			setReturnDataType(dataType);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("Unable to find method documentToMap");
		}
		setName("DocumentToMapTransformer");
	}

	@Override
	protected Object doTransform(Object src, String encoding)
			throws TransformerException {
		Map<String, Object> result = null;
		try {
			result = RenterioConnector.documentToMap((Document) src);
		} catch (Exception exception) {
			// Any failure is wrapped with the source class name and the target map type, and the
			// cause is kept.
			throw new TransformerException(CoreMessages.transformFailed(
					src.getClass().getName(), "java.util.Map<java.lang.String,java.lang.Object>"), this, exception);
		}
		return result;
	}

	public int getPriorityWeighting() {
		return weighting;
	}

	public void setPriorityWeighting(int weighting) {
		this.weighting = weighting;
	}

}
