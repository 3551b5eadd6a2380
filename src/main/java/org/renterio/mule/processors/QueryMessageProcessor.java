/*
 * Runs a document query for each Mule event and stores the returned documents as the message
 * payload. The setters keep five configured values unconverted. doProcess turns each one into the
 * declared type of its underscore-prefixed companion field, obtained through reflection, using the
 * current event. The converted values are then captured by a callback executed by the module
 * object's process template, which calls query on the connector passed to it. Output metadata
 * advertises Documents.
 */
package org.renterio.mule.processors;

import java.util.List;

import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.devkit.ProcessAdapter;
import org.mule.api.devkit.ProcessTemplate;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.processor.MessageProcessor;
import org.mule.common.DefaultResult;
import org.mule.common.Result;
import org.mule.common.metadata.DefaultMetaData;
import org.mule.common.metadata.DefaultPojoMetaDataModel;
import org.mule.common.metadata.DefaultSimpleMetaDataModel;
import org.mule.common.metadata.MetaData;
import org.mule.common.metadata.MetaDataModel;
import org.mule.common.metadata.OperationMetaDataEnabled;
import org.mule.common.metadata.datatype.DataType;
import org.mule.common.metadata.datatype.DataTypeFactory;
import org.mule.security.oauth.callback.ProcessCallback;
import org.renterio.ecm.automation.client.model.Documents;
import org.renterio.mule.RenterioConnector;
import org.renterio.mule.connectivity.RenterioConnectorConnectionManager;

/**
 * MessageProcessor invoking methods from {@link org.renterio.mule.RenterioConnector}.
 * This MessageProcessor supports the execution of a query for documents.
 * <p/>
 */
public class QueryMessageProcessor extends AbstractConnectedProcessor implements MessageProcessor,
        OperationMetaDataEnabled {

    /**
     * Unconverted query setting, resolved separately for every event that reaches doProcess.
     */
    protected Object query;
    /**
     * Serves only as a type marker: doProcess reads its declared type, String, by field name
     * through reflection, so the field name and the literal in doProcess must match.
     */
    protected String _queryType;

    protected Object page;
    protected Integer _pageType;

    protected Object pageSize;
    protected Integer _pageSizeType;

    protected Object queryParams;
    /**
     * Being declared as List<String>, this field makes getGenericType return a parameterized type,
     * so the conversion knows the element type.
     */
    protected List<String> _queryParamsType;

    protected Object sortInfo;
    protected List<String> _sortInfoType;

    public QueryMessageProcessor(final String operationName) {
        super(operationName);
    }

    /**
     * No setup is needed; every value is converted inside doProcess.
     */
    public void initialise() throws InitialisationException {
    }

    @Override
    public void start() throws MuleException {
        super.start();
    }

    @Override
    public void stop() throws MuleException {
        super.stop();
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    /**
     * Stores the raw value; conversion waits for an event.
     */
    public void setQueryParams(final Object value) {
        queryParams = value;
    }

    public void setPage(final Object value) {
        page = value;
    }

    public void setQuery(final Object value) {
        query = value;
    }

    public void setPageSize(final Object value) {
        pageSize = value;
    }

    public void setSortInfo(final Object value) {
        sortInfo = value;
    }

    public MuleEvent doProcess(final MuleEvent event) throws Exception {
        Object moduleObject = null;
        try {
            // The object obtained here must implement ProcessAdapter, because it is cast to that
            // type before the template is fetched.
            moduleObject = findOrCreate(RenterioConnectorConnectionManager.class, true, event);
            // All conversions finish before the template executes, so a bad value fails before any
            // query is sent. For example, the page value is requested with Integer as its target
            // type, then cast to Integer.
            final String _transformedQuery =
                    (String) evaluateAndTransform(getMuleContext(), event,
                            QueryMessageProcessor.class.getDeclaredField("_queryType").getGenericType(), null, query);
            final Integer _transformedPage =
                    (Integer) evaluateAndTransform(getMuleContext(), event,
                            QueryMessageProcessor.class.getDeclaredField("_pageType").getGenericType(), null, page);
            final Integer _transformedPageSize =
                    (Integer) evaluateAndTransform(getMuleContext(), event,
                            QueryMessageProcessor.class.getDeclaredField("_pageSizeType").getGenericType(), null,
                            pageSize);
            final List<String> _transformedQueryParams =
                    (List<String>) evaluateAndTransform(getMuleContext(), event,
                            QueryMessageProcessor.class.getDeclaredField("_queryParamsType").getGenericType(), null,
                            queryParams);
            final List<String> _transformedSortInfo =
                    (List<String>) evaluateAndTransform(getMuleContext(), event,
                            QueryMessageProcessor.class.getDeclaredField("_sortInfoType").getGenericType(), null,
                            sortInfo);
            ProcessTemplate<Object, Object> processTemplate =
                    ((ProcessAdapter<Object>) moduleObject).getProcessTemplate();
            // The callback closes over the five final converted values, and the template also
            // receives this processor and the event.
            final Object resultPayload = processTemplate.execute(new ProcessCallback<Object, Object>() {
                @Override
                public List<Class<? extends Exception>> getManagedExceptions() {
                    // No managed exceptions are reported and the call is marked as not protected.
                    return null;
                }

                public boolean isProtected() {
                    return false;
                }

                @Override
                public Object process(final Object object) throws Exception {
                    // Casts the object supplied by the template to RenterioConnector and returns
                    // the value from query, which becomes resultPayload.
                    return ((RenterioConnector) object).query(_transformedQuery, _transformedPage, _transformedPageSize,
                            _transformedQueryParams, _transformedSortInfo);
                }
            }, this, event);

            // Sets the payload on the event's existing message and returns the same event.
            event.getMessage().setPayload(resultPayload);
            return event;
        } catch (Exception e) {
            // Any exception is rethrown unchanged.
            throw e;
        }
    }

    public Result<MetaData> getInputMetaData() {
        return new DefaultResult<MetaData>(null, Result.Status.SUCCESS);
    }

    public Result<MetaData> getOutputMetaData(final MetaData inputMetadata) {
        return new DefaultResult<MetaData>(new DefaultMetaData(getPojoOrSimpleModel(Documents.class)));
    }

    /**
     * If DataTypeFactory classifies the class as POJO, the model is derived from the class itself;
     * otherwise a simple model holds only the data type.
     */
    private MetaDataModel getPojoOrSimpleModel(final Class clazz) {
        DataType dataType = DataTypeFactory.getInstance().getDataType(clazz);
        if (DataType.POJO.equals(dataType)) {
            return new DefaultPojoMetaDataModel(clazz);
        }
        return new DefaultSimpleMetaDataModel(dataType);
    }


}
