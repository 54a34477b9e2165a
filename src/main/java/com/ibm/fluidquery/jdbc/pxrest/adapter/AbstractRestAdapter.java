/*
 * Supplies the shared pieces for REST data adapters. It provides a RegexNameMapper and a request
 * handler factory that builds one RestRequestHandler for each RestDataSource.
 */
package com.ibm.fluidquery.jdbc.pxrest.adapter;

import com.ibm.fluidquery.jiraphoenix.api.DataAdapter;
import com.ibm.fluidquery.jiraphoenix.api.RequestHandlerFactory;
import com.ibm.fluidquery.jiraphoenix.api.metadata.NameMapper;

public abstract class AbstractRestAdapter extends DataAdapter {
    public AbstractRestAdapter(String name) {
        super(name);
    }

    @Override
    public NameMapper createNameMapper() {
        return new RegexNameMapper();
    }

    @Override
    public RequestHandlerFactory createHandlerFactory() {
        return new RequestHandlerFactory() {
            @Override
            protected RestRequestHandler create(RestDataSource ds) {
                RestRequestHandler requestHandler = new RestRequestHandler(ds);
                // Each handler is initialized with the data source it was built from before it is
                // handed out. The dispose method is empty, so no per-source cleanup happens here.
                requestHandler.initialize(ds);
                return requestHandler;
            }

            @Override
            protected void dispose(RestDataSource ds) {
                
            }

        };
    }

}
