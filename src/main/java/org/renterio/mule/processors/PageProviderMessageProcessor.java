/*
 * Runs a page-provider lookup on the connector for each Mule event and replaces the message
 * payload with the result. The setters store five configured values as raw objects: provider name,
 * page, page size, query parameters and sort info. doProcess then resolves each value against the
 * event, converting it to the type declared by its matching underscore-prefixed field. A callback
 * captures the resolved values and is run by the module object's process template, which hands it
 * the connector on which pageProvider is called. Output metadata advertises Documents as the
 * result type.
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
 * This MessageProcessor supports using a page provider to query and fetch documents.
 * <p/>
 */
public class PageProviderMessageProcessor extends AbstractConnectedProcessor implements MessageProcessor,
        OperationMetaDataEnabled {

    /**
     * Raw configured value. It stays unconverted until doProcess resolves it for the current
     * event, so one processor instance serves every event.
     */
    protected Object pageProviderName;
    /**
     * Never assigned or read as a value. doProcess looks this field up by name through reflection
     * only to get its declared type, String, as the conversion target. Renaming it makes
     * getDeclaredField throw NoSuchFieldException at runtime.
     */
    protected String _pageProviderNameType;

    protected Object page;
    protected Integer _pageType;

    protected Object pageSize;
    protected Integer _pageSizeType;

    protected Object queryParams;
    /**
     * Declared as List<String> so that getGenericType returns the parameterized type rather than
     * the raw List. The conversion therefore also receives the element type.
     */
    protected List<String> _queryParamsType;

    protected Object sortInfo;
    protected List<String> _sortInfoType;

    public PageProviderMessageProcessor(final String operationName) {
        super(operationName);
    }

    /**
     * Does nothing, because every parameter is resolved per event in doProcess rather than at
     * initialisation.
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
     * Like the other setters, this stores the value unconverted, so no type checking happens at
     * configuration time.
     */
    public void setQueryParams(final Object value) {
        queryParams = value;
    }

    public void setPage(final Object value) {
        page = value;
    }

    public void setPageSize(final Object value) {
        pageSize = value;
    }

    public void setPageProviderName(final Object value) {
        pageProviderName = value;
    }

    public void setSortInfo(final Object value) {
        sortInfo = value;
    }

    public MuleEvent doProcess(final MuleEvent event) throws Exception {
        Object moduleObject = null;
        try {
            // The returned object is cast to ProcessAdapter below, so it must implement that
            // interface or a ClassCastException follows.
            moduleObject = findOrCreate(RenterioConnectorConnectionManager.class, true, event);
            // All five parameters are resolved before the template runs, so a failed conversion
            // stops the call before the connector is reached. For example, the page value is
            // requested with Integer, the declared type of _pageType, as its target and is then
            // cast to Integer.
            final String _transformedPageProviderName =
                    (String) evaluateAndTransform(getMuleContext(), event,
                            PageProviderMessageProcessor.class.getDeclaredField("_pageProviderNameType").getGenericType(),
                            null, pageProviderName);
            final Integer _transformedPage =
                    (Integer) evaluateAndTransform(getMuleContext(), event,
                            PageProviderMessageProcessor.class.getDeclaredField("_pageType").getGenericType(), null,
                            page);
            final Integer _transformedPageSize =
                    (Integer) evaluateAndTransform(getMuleContext(), event,
                            PageProviderMessageProcessor.class.getDeclaredField("_pageSizeType").getGenericType(),
                            null, pageSize);
            final List<String> _transformedQueryParams =
                    (List<String>) evaluateAndTransform(getMuleContext(), event,
                            PageProviderMessageProcessor.class.getDeclaredField("_queryParamsType").getGenericType(),
                            null, queryParams);
            final List<String> _transformedSortInfo =
                    (List<String>) evaluateAndTransform(getMuleContext(), event,
                            PageProviderMessageProcessor.class.getDeclaredField("_sortInfoType").getGenericType(),
                            null, sortInfo);
            ProcessTemplate<Object, Object> processTemplate =
                    ((ProcessAdapter<Object>) moduleObject).getProcessTemplate();
            // The anonymous callback captures the final resolved locals. The template receives the
            // callback together with this processor and the event.
            final Object resultPayload = processTemplate.execute(new ProcessCallback<Object, Object>() {
                @Override
                public List<Class<? extends Exception>> getManagedExceptions() {
                    return null;
                }

                public boolean isProtected() {
                    return false;
                }

                @Override
                public Object process(final Object object) throws Exception {
                    // The template passes in an object that is cast to RenterioConnector, and the
                    // pageProvider return value becomes resultPayload.
                    return ((RenterioConnector) object).pageProvider(_transformedPageProviderName, _transformedPage,
                            _transformedPageSize, _transformedQueryParams, _transformedSortInfo);
                }
            }, this, event);

            // Sets the payload on the incoming event's message and returns that same event instead
            // of a new one.
            event.getMessage().setPayload(resultPayload);
            return event;
        } catch (Exception e) {
            // Rethrows unchanged, so every failure, including the reflection lookups, reaches the
            // caller as thrown.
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
     * Asks DataTypeFactory to classify the class. A class classified as POJO gets a model built
     * from the class itself, and any other class gets a simple model of its data type only.
     */
    private MetaDataModel getPojoOrSimpleModel(final Class clazz) {
        DataType dataType = DataTypeFactory.getInstance().getDataType(clazz);
        if (DataType.POJO.equals(dataType)) {
            return new DefaultPojoMetaDataModel(clazz);
        }
        return new DefaultSimpleMetaDataModel(dataType);
    }


}
