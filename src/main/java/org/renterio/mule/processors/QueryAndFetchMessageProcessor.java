/*
 * Executes a query for each Mule event and replaces the message payload with the record set it
 * returns. The query text, page, page size, query parameters and sort info are stored raw by the
 * setters. doProcess converts each one, using the event, into the type declared on its
 * underscore-prefixed twin field, and these declared types are read through reflection. The
 * converted values are then captured by a callback that the module object's process template runs,
 * calling queryAndFetch on the object it is given. Output metadata advertises RecordSet.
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
import org.renterio.ecm.automation.client.model.RecordSet;
import org.renterio.mule.RenterioConnector;
import org.renterio.mule.connectivity.RenterioConnectorConnectionManager;

/**
 * MessageProcessor invoking methods from {@link org.renterio.mule.RenterioConnector}.
 * This MessageProcessor supports the execution of a query and returns the results as a record set.
 * <p/>
 */
public class QueryAndFetchMessageProcessor extends AbstractConnectedProcessor implements MessageProcessor,
        OperationMetaDataEnabled {

    /**
     * Holds the configured query exactly as set, whether literal or not. It is resolved anew for
     * each event.
     */
    protected Object query;
    /**
     * Exists only so doProcess can read its declared type, String, through getDeclaredField. It is
     * never given a value, and its name must stay in step with the string literal in doProcess.
     */
    protected String _queryType;

    protected Object page;
    protected Integer _pageType;

    protected Object pageSize;
    protected Integer _pageSizeType;

    protected Object queryParams;
    protected List<String> _queryParamsType;

    protected Object sortInfo;
    /**
     * The List<String> declaration gives getGenericType a parameterized type, so the sort values
     * are converted with their element type String.
     */
    protected List<String> _sortInfoType;

    public QueryAndFetchMessageProcessor(final String operationName) {
        super(operationName);
    }

    /**
     * Left empty because conversion of the stored values is deferred to doProcess.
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
     * Setters keep the value as given; nothing is checked until an event is processed.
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
            // The object found or created for the connection manager class is cast to
            // ProcessAdapter below, so it has to implement that interface.
            moduleObject = findOrCreate(RenterioConnectorConnectionManager.class, true, event);
            // The values are resolved in order: query, page, page size, query parameters, sort
            // info. Any failure aborts before queryAndFetch runs. For example, pageSize is
            // requested as Integer, the declared type of _pageSizeType, and the result is cast to
            // Integer.
            final String _transformedQuery =
                    (String) evaluateAndTransform(getMuleContext(), event,
                            QueryAndFetchMessageProcessor.class.getDeclaredField("_queryType").getGenericType(), null,
                            query);
            final Integer _transformedPage =
                    (Integer) evaluateAndTransform(getMuleContext(), event,
                            QueryAndFetchMessageProcessor.class.getDeclaredField("_pageType").getGenericType(), null,
                            page);
            final Integer _transformedPageSize =
                    (Integer) evaluateAndTransform(getMuleContext(), event,
                            QueryAndFetchMessageProcessor.class.getDeclaredField("_pageSizeType").getGenericType(),
                            null, pageSize);
            final List<String> _transformedQueryParams =
                    (List<String>) evaluateAndTransform(getMuleContext(), event,
                            QueryAndFetchMessageProcessor.class.getDeclaredField("_queryParamsType").getGenericType(),
                            null, queryParams);
            final List<String> _transformedSortInfo =
                    (List<String>) evaluateAndTransform(getMuleContext(), event,
                            QueryAndFetchMessageProcessor.class.getDeclaredField("_sortInfoType").getGenericType(),
                            null, sortInfo);
            ProcessTemplate<Object, Object> processTemplate =
                    ((ProcessAdapter<Object>) moduleObject).getProcessTemplate();
            // The template is given the callback, this processor and the event. The callback uses
            // only the five final converted locals.
            final Object resultPayload = processTemplate.execute(new ProcessCallback<Object, Object>() {
                @Override
                public List<Class<? extends Exception>> getManagedExceptions() {
                    // The callback reports no managed exceptions and declares itself not
                    // protected; how the template reacts to these answers is decided by the
                    // template.
                    return null;
                }

                public boolean isProtected() {
                    return false;
                }

                @Override
                public Object process(final Object object) throws Exception {
                    // Whatever the template passes in is cast to RenterioConnector, and the value
                    // returned by queryAndFetch becomes resultPayload.
                    return ((RenterioConnector) object).queryAndFetch(_transformedQuery, _transformedPage, _transformedPageSize,
                            _transformedQueryParams, _transformedSortInfo);
                }
            }, this, event);

            // The result replaces the payload of the incoming message, and the same event is
            // handed back.
            event.getMessage().setPayload(resultPayload);
            return event;
        } catch (Exception e) {
            // Propagates the exception as caught, with no wrapping.
            throw e;
        }
    }

    public Result<MetaData> getInputMetaData() {
        // Returns a successful result with no input metadata attached.
        return new DefaultResult<MetaData>(null, Result.Status.SUCCESS);
    }

    public Result<MetaData> getOutputMetaData(final MetaData inputMetadata) {
        return new DefaultResult<MetaData>(new DefaultMetaData(getPojoOrSimpleModel(RecordSet.class)));
    }

    /**
     * DataTypeFactory classifies the class. For the POJO category a model is built from the class
     * itself; otherwise only the data type is wrapped in a simple model.
     */
    private MetaDataModel getPojoOrSimpleModel(final Class clazz) {
        DataType dataType = DataTypeFactory.getInstance().getDataType(clazz);
        if (DataType.POJO.equals(dataType)) {
            return new DefaultPojoMetaDataModel(clazz);
        }
        return new DefaultSimpleMetaDataModel(dataType);
    }


}
