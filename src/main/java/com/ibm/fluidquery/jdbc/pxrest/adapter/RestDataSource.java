/*
 * Provides the abstract data source for REST endpoints, which produces no SQL text. execute wraps
 * the query in a RestContext and passes it to the subclass's openResult, which returns the result
 * reader. configure runs the base configuration first and then sets the OData version from the
 * adapter's syntax. Every instance returns the same static RestState from getState. Subclasses
 * supply the endpoint URI and credentials, and createScanner builds a QueryScanner over this
 * source for serialisation.
 */
package com.ibm.fluidquery.jdbc.pxrest.adapter;

import com.ibm.fluidquery.jdbc.pxrest.scanner.QueryScanner;
import com.ibm.fluidquery.jiraphoenix.api.DataSource;
import com.ibm.fluidquery.jiraphoenix.api.DataAdapter;
import com.ibm.fluidquery.jiraphoenix.api.ErrorFactory;
import com.ibm.fluidquery.jiraphoenix.api.QueryException;
import com.ibm.fluidquery.jiraphoenix.api.io.InputSource;
import com.ibm.fluidquery.jiraphoenix.api.io.ConnectionSource;
import com.ibm.fluidquery.jiraphoenix.api.io.ResultReader;
import com.ibm.fluidquery.jiraphoenix.api.metadata.AdapterBinding;
import com.ibm.fluidquery.jiraphoenix.api.metadata.LocalMetadata;
import com.ibm.fluidquery.jiraphoenix.api.props.PropertyMap;
import com.ibm.fluidquery.jiraphoenix.api.query.Query;

import java.net.URI;

public abstract class RestDataSource
  extends DataSource
{
  protected static final String DEFAULT_NAME = "USER.rest";
  /**
   * Static, so every RestDataSource instance shares this one state object through getState.
   */
  private static final RestState sharedState = new RestState();

  public RestDataSource(DataAdapter adapter, ConnectionSource source, 
                        PropertyMap props,
                        PropertyMap options, LocalMetadata local_meta)
  {
    super(adapter, source, props, options, local_meta);
  }

  /**
   * @param adapter
   */
  @Override
  public void configure( AdapterBinding adapter )
  {
    super.configure( adapter );

    // The cast requires the binding's adapter to be a RestAdapter; any other adapter type fails
    // here with a ClassCastException.
    RestAdapter restAdapter = ( RestAdapter ) adapter.getAdapter();

    // Only ODATA2 and ODATA4 set a version; any other syntax leaves the OData version as the base
    // configuration left it.
    switch( restAdapter.getSyntax() )
    {
    case ODATA2:
      setODataVersion( 2 );
      break;
    case ODATA4:
      setODataVersion( 4 );
      break;
    }
  }

  @Override
  public boolean isStreamBased()
  {
    return true;
  }

  @Override
  public String generateSql( Query model )
    throws QueryException
  {
    // No SQL text is produced, because execute works from the query model instead.
    return null;
  }

  @Override
  public ResultReader execute( Query model, long rows, boolean label )
    throws QueryException
  {
    if( tracer.isEnabled() )
      tracer.record( this );
    
    // The context ties the model to this source, and the subclass reader created in openResult
    // reads through it.
    RestContext context = new RestContext(model, this);
    
    return openResult(model, context);
  }
  
  /**
   * Derived classes should implement this.
   */
  protected abstract ResultReader openResult(Query model, RestContext context); 
  
  @Override
  public int convert( InputSource input )
  {
    if( tracer.isEnabled() )
      tracer.record( this );

    // After optional tracing, every call ends by throwing the error built for code 9073.
    throw ErrorFactory.create(9073);
  }

  @Override
  public RestState getState()
  {
    return sharedState;
  }
  
  public abstract URI getUri();
  
  public abstract String getUserName();
  
  public abstract String getPassword();

  public QueryScanner createScanner()
  {
    return new QueryScanner(this);
  }
}
