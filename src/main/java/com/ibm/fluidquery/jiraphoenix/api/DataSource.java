/*
 * Holds one connection's state (the adapter, the connection source, driver properties, settings
 * and the schema map) and performs every HTTP request to the service through send. send adds
 * credentials, a timeout and tracing, runs the request on the client from getState, reads the
 * whole body, takes the format from Content-Type, and then applies the "#http" rules before the
 * default error handling. The schema field is set by BaseAdapter.open and supplies those rules
 * when a caller passes none. getAdapterBinding returns null until configure has been called.
 */
package com.ibm.fluidquery.jiraphoenix.api;

import com.ibm.fluidquery.jiraphoenix.api.auth.AuthenticationMethod;
import com.ibm.fluidquery.jiraphoenix.api.auth.CredentialAuthenticationMethod;
import com.ibm.fluidquery.jiraphoenix.api.core.HttpAction;
import com.ibm.fluidquery.jiraphoenix.api.core.HttpResult;
import com.ibm.fluidquery.jiraphoenix.api.core.OperationType;
import com.ibm.fluidquery.jiraphoenix.api.core.ResponseFormat;
import com.ibm.fluidquery.jiraphoenix.api.core.Tracer;
import com.ibm.fluidquery.jiraphoenix.api.core.Utils;
import com.ibm.fluidquery.jiraphoenix.api.io.ConnectionSource;
import com.ibm.fluidquery.jiraphoenix.api.io.InputSource;
import com.ibm.fluidquery.jiraphoenix.api.io.ResultReader;
import com.ibm.fluidquery.jiraphoenix.api.metadata.AdapterBinding;
import com.ibm.fluidquery.jiraphoenix.api.metadata.LocalMetadata;
import com.ibm.fluidquery.jiraphoenix.api.props.PropertyMap;
import com.ibm.fluidquery.jiraphoenix.api.query.Query;

import java.io.IOException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;

/**
 * One connection to a service: its properties and settings, and the HTTP exchange with it.
 */
public abstract class DataSource {
  /** Error code of a response that failed. */
  public static final int HTTP_ERROR = 9830;

  public final Tracer tracer = new Tracer(getClass().getName());
  private final DataAdapter adapter;
  private final ConnectionSource source;
  private final PropertyMap props;
  private final PropertyMap options;
  private final LocalMetadata session;
  /**
   * Null until configure is called.
   */
  private AdapterBinding binding;
  /**
   * Package-private so that BaseAdapter.open can set it; until then send finds no schema rules.
   */
  BaseAdapter schema;
  /**
   * 0 until setODataVersion is called.
   */
  private int oDataVersion;

  public DataSource(final DataAdapter adapter, final ConnectionSource source, final PropertyMap props,
      final PropertyMap options, final LocalMetadata session) {
    this.adapter = adapter;
    this.source = source;
    this.props = props;
    this.options = options;
    this.session = session;
  }

  /** Binds the connection to its loaded schema. */
  public void configure(final AdapterBinding binding) {
    this.binding = binding;
  }

  public AdapterBinding getAdapterBinding() {
    return binding;
  }

  public DataAdapter getAdapter() {
    return adapter;
  }

  public ConnectionSource getSource() {
    return source;
  }

  /** The driver properties. */
  public PropertyMap getProperties() {
    return props;
  }

  /** The connection settings. */
  public PropertyMap getOptions() {
    return options;
  }

  /** The schema map the connection's schema is kept in. */
  public LocalMetadata getSession() {
    return session;
  }

  /** The connection's name: the user name in upper case, or USER. */
  public String getName() {
    final String user = props.get("user");
    // For example, user "sa" gives "SA".
    return Utils.isEmpty(user) ? "USER" : user.toUpperCase();
  }

  public AuthenticationMethod getAuthPolicy() {
    return source.getAuthenticationMethod();
  }

  public boolean isStreamBased() {
    return false;
  }

  public abstract String generateSql(Query model) throws QueryException;

  public abstract ResultReader execute(Query model, long rows, boolean label) throws QueryException;

  public abstract int convert(InputSource input);

  /** The HTTP client this connection sends through. */
  public abstract Supplier<? extends HttpClient> getState();

  public void setODataVersion(final int version) {
    oDataVersion = version;
  }

  public int getODataVersion() {
    return oDataVersion;
  }

  /**
   * Sends a request with the connection's credentials and timeout. The schema's "#http" rules for
   * this operation type and the response's code apply first (actions, when given, in their place);
   * then a failed response fails, but for an API call, whose caller reads the status itself.
   *
   * @param expected the format of a response that names none
   */
  public HttpResult send(final HttpRequestBase request, final OperationType type,
      Map<Integer, List<HttpAction>> actions, final ResponseFormat expected, final String label) {
    final AuthenticationMethod auth = getAuthPolicy();
    // Basic authentication is added only for a credential method and only when the user property
    // has a value; the header carries user:password, encoded as UTF-8 and then Base64.
    if (auth instanceof CredentialAuthenticationMethod) {
      final String user = props.get(((CredentialAuthenticationMethod) auth).getUserProperty());
      final String password = props.get(((CredentialAuthenticationMethod) auth).getPasswordProperty());
      if (!Utils.isEmpty(user)) {
        final String pair = user + ':' + Utils.nullToEmpty(password);
        request.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(Utils.UTF8)));
      }
    }
    // wstimeout is given in seconds: 30 gives 30000 ms for both the connect and the socket
    // timeout, and 0 or an unset value leaves the client's defaults.
    final int timeout = props.getInt("wstimeout", 0) * 1000;
    if (timeout > 0) {
      request.setConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build());
    }
    if (tracer.isEnabled()) {
      tracer.reset();
      tracer.add("uri", request.getURI());
      tracer.log(java.util.logging.Level.FINE, label);
    }
    final int status;
    final byte[] body;
    ResponseFormat format = expected;
    try {
      // The whole body is read into memory here, so the entity is fully consumed before any rule
      // or error is checked.
      final HttpResponse response = getState().get().execute(request);
      status = response.getStatusLine().getStatusCode();
      final HttpEntity entity = response.getEntity();
      body = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
      final Header contentType = response.getFirstHeader("Content-Type");
      // A Content-Type header overrides expected: xml wins over html, and any other type,
      // text/plain included, is taken as JSON. expected applies only when the header is absent.
      if (contentType != null) {
        final String ct = contentType.getValue().toLowerCase();
        format = ct.contains("xml") ? ResponseFormat.XML : ct.contains("html") ? ResponseFormat.HTML : ResponseFormat.STREAM_JSON;
      }
    } catch (final IOException e) {
      // An I/O failure becomes a QueryException with the WRAPPED code.
      throw ErrorFactory.wrap(e);
    }
    // Rules passed by the caller replace the schema's rules entirely; the two sets are never
    // merged.
    if (actions == null && schema != null) {
      actions = schema.httpActions;
    }
    // Uses the same key as addHttpAction: ordinal 2 with status 404 looks up 2404.
    final List<HttpAction> rules = actions == null ? null : actions.get(type.ordinal() * 1000 + status);
    if (rules != null) {
      final String text = new String(body, Utils.UTF8);
      for (final HttpAction rule : rules) {
        // The first matching rule decides. IGNORE returns the real status with an empty body; any
        // other action throws with the rule's message.
        if (rule.matches(text)) {
          if (rule.getAction() == HttpAction.Action.IGNORE) {
            return new HttpResult(status, format, new byte[0]);
          }
          throw ErrorFactory.create(HTTP_ERROR, status, request.getURI(), rule.getMessage());
        }
      }
    }
    // When no rule decides, any 4xx or 5xx status fails with the body as the message, except for
    // API calls, which get the result back to check themselves.
    if (status >= 400 && type != OperationType.API) {
      throw ErrorFactory.create(HTTP_ERROR, status, request.getURI(), new String(body, Utils.UTF8));
    }
    return new HttpResult(status, format, body);
  }
}
