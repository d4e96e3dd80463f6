/*
 * Collects the parts of one HTTP request through chained calls, then builds an Apache HttpClient
 * request and hands it to the IRestRequester. Settings accumulate in mutable fields: URL and path
 * parameters, query parameters, headers, either a serialized body or a multipart body, and an auth
 * provider. The auth provider comes from config at construction and can be replaced later. execute
 * runs synchronously, while the async variants wrap the same private execute in an executor that
 * is passed to the config's async service together with a RequestContext. Each execution rebuilds
 * the URL, attaches the entity, runs authentication and then copies the headers.
 */
package com.renrilin.rest.requester;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.BasicAuthUtils;
import com.renrilin.net.EndpointLoginAuthenticator;
import com.renrilin.rest.requester.service.IRestAsyncService;
import com.renrilin.rest.requester.service.IRestResponseCallback;
import com.renrilin.user.IRestRequestIdentity;
import com.renrilin.user.IUsernamed;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.MediaType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpHead;
import org.apache.hc.client5.http.classic.methods.HttpOptions;
import org.apache.hc.client5.http.classic.methods.HttpPatch;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.entity.mime.ContentBody;
import org.apache.hc.client5.http.entity.mime.FileBody;
import org.apache.hc.client5.http.entity.mime.InputStreamBody;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.entity.mime.StringBody;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.net.URIBuilder;

public class RestRequestBuilder {
    private final static Logger log = LoggerFactory.getLogger(RestRequestBuilder.class, "REST:: ");

    /**
     * The constructor refuses any method not in this list with an IllegalArgumentException thrown
     * by Preconditions.
     */
    private static final List<IRestRequester.HttpMethod> supportedMethods =
            ImmutableList.of(
                    IRestRequester.HttpMethod.GET,
                    IRestRequester.HttpMethod.PUT,
                    IRestRequester.HttpMethod.PATCH,
                    IRestRequester.HttpMethod.POST,
                    IRestRequester.HttpMethod.DELETE,
                    IRestRequester.HttpMethod.OPTIONS);

    private final IRestRequester.HttpMethod requestMethod;
    private String relativeUrl;
    /**
     * Keeps insertion order and allows repeated keys, so queryParameter("a", 1) followed by
     * queryParameter("a", 2) sends a=1 and then a=2.
     */
    private final Multimap<String, String> queryParameters = LinkedListMultimap.create();
    /**
     * Holds one value per header name, so a second header() call with the same name replaces the
     * first; the order in which entries are copied onto the request is unspecified.
     */
    private final Map<String, String> headers = new HashMap<>();
    /**
     * Mutually exclusive with multipartBuilder: body() and multipartPart() each throw once the
     * other one is set.
     */
    private Object body = null;
    /**
     * Used by basicAuth when a username is given but the password is null.
     */
    public static final String DEFAULT_PASSWORD = "<default-password>";
    private MultipartEntityBuilder multipartBuilder = null;
    private RequestAuthProvider authProvider;
    private boolean allowRedirects = false;
    private final IRestRequesterConfig config;
    private final IRestRequester restRequester;
    private String downloadFilePath;
    private String memo;
    /**
     * Caches the body as serialized by the config serializer; body() resets it to null so the next
     * read serializes again.
     */
    private String serializedBody;
    /**
     * Maps a placeholder name to the text that replaces {name} in relativeUrl when the URL is
     * built.
     */
    private final Map<String, String> pathParameterMap = new HashMap<>();

    RestRequestBuilder(IRestRequester.HttpMethod requestMethod, String relativeUrl, IRestRequester restRequester, String downloadFilePath) {
        Preconditions.checkArgument(supportedMethods.contains(requestMethod), "Unsupported request method %s - go add it to %s!", requestMethod, RestRequester.class.getSimpleName());
        this.requestMethod = requestMethod;
        this.relativeUrl = relativeUrl;

        this.config = restRequester.getConfig();
        this.restRequester = restRequester;

        // basicAuth(null, null) installs a provider that reads the config's default username and
        // password when the request executes, not at construction.
        if (this.config.isDefaultToBasicAuth()) {
            basicAuth(null, null);
        } else {
            // This may be null, in which case execute skips authentication entirely.
            this.authProvider = this.config.getRequestAuthProvider();
        }

        // Stored in headers like any other header, so a later header("User-Agent", ...) call
        // overrides it.
        if (StringUtils.isNotBlank(this.config.getUserAgent())) {
            headers.put("User-Agent", this.config.getUserAgent());
        }
        // A blank path leaves downloadFilePath null.
        if (StringUtils.isNotBlank(downloadFilePath)) {
            this.downloadFilePath = downloadFilePath;
        }
    }

    // ==== Build request ===========================================================================

    public RestRequestBuilder pathParameter(String pathParameter) {
        // Appends a segment: "users" followed by pathParameter("42") gives "users/42".
        relativeUrl = relativeUrl + "/" + pathParameter;
        return this;
    }

    public RestRequestBuilder memo(String memo) {
        this.memo = memo;
        return this;
    }

    public RestRequestBuilder pathParameter(String name, Object value) {
        // A null value becomes an empty string, so "items/{id}" with a null id builds "items/"; a
        // null name throws NullPointerException.
        pathParameterMap.put(Objects.requireNonNull(name, "Path parameter name must not be null"),
                value == null ? "" : String.valueOf(value));
        return this;
    }

    public RestRequestBuilder pathParameter(Object pathParameter) {
        // Calls toString, so a null argument throws NullPointerException; a String argument
        // selects the String overload at compile time instead.
        return pathParameter(pathParameter.toString());
    }

    public RestRequestBuilder body(Object body) {
        // GET is refused here, but DELETE and OPTIONS accept a body that execute never attaches,
        // because only PATCH, POST and PUT get an entity.
        if (requestMethod == IRestRequester.HttpMethod.GET) {
            throw new IllegalStateException("GET requests don't have bodies.");
        }
        if (multipartBuilder != null) {
            throw new IllegalStateException("Attempted to combine JSON/XML/ETC body with multipart body");
        }

        this.body = body;
        // Clearing the cache makes a replaced body serialize again on the next getSerializedBody
        // call.
        this.serializedBody = null;
        return this;
    }

    private RestRequestBuilder multipartPart(String name, ContentBody contentBody) {
        if (requestMethod == IRestRequester.HttpMethod.GET) {
            throw new IllegalStateException("GET requests don't have bodies.");
        }
        if (body != null) {
            throw new IllegalStateException("Attempted to combine JSON/XML/ETC body with multipart body");
        }

        // Created lazily on the first part; every later part is added to the same builder.
        if (multipartBuilder == null) {
            multipartBuilder = MultipartEntityBuilder.create();
        }

        multipartBuilder.addPart(name, contentBody);
        return this;
    }

    public RestRequestBuilder multipartPart(String name, InputStream contentBody, String fileName) {
        // The stream is only wrapped here and is not read by this method.
        return multipartPart(name, new InputStreamBody(contentBody, fileName));
    }

    public RestRequestBuilder multipartPart(String name, String value) {
        return multipartPart(name, new StringBody(value, ContentType.TEXT_PLAIN));
    }

    public RestRequestBuilder multipartPart(String name, File file) {
        return multipartPart(name, new FileBody(file));
    }

    public RestRequestBuilder queryParameter(String key, String value) {
        queryParameters.put(key, value);
        return this;
    }

    public RestRequestBuilder queryParameter(String key, Object value) {
        // String.valueOf turns a null value into the text "null".
        return queryParameter(key, String.valueOf(value));
    }

    // Removes all previous queryParameters for a key, then sets the value
    public RestRequestBuilder resetQueryParameter(String key, Object value) {
        // Because every earlier value is dropped first, resetQueryParameter("page", 3) after two
        // page entries leaves only page=3.
        queryParameters.removeAll(key);
        return queryParameter(key, value);
    }

    public RestRequestBuilder header(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public RestRequestBuilder cookie(Cookie cookie) {
        // Only the name and value are used, and each call replaces any earlier Cookie header
        // because headers keeps one value per name.
        String headerValue = cookie.getName() + "=" + cookie.getValue();

        header("Cookie", headerValue);
        return this;
    }

    // ==== Authentication ==========================================================================

    public RestRequestBuilder authProvider(RequestAuthProvider provider) {
        // Null is refused here; noAuthentication is the way to send no credentials.
        this.authProvider = Objects.requireNonNull(provider);
        return this;
    }

    public RestRequestBuilder noAuthentication() {
        // A non-null no-op replaces any default provider taken from config, so no Authorization
        // header is added.
        this.authProvider = (builder, request) -> {
            // Intentionally do nothing
        };
        return this;
    }

    public RestRequestBuilder basicAuth(String username, String password) {
        this.authProvider = (builder, request) -> {
            String effectiveUserName;
            String effectivePassword;

            // A null username takes both credentials from config and ignores any password passed
            // in; config is read each time the request runs.
            if (username == null) {
                effectiveUserName = config.getDefaultUsername();
                effectivePassword = config.getDefaultPassword();
            } else {
                effectiveUserName = username;
                effectivePassword = password == null ? DEFAULT_PASSWORD : password;
            }

            // addHeader appends, so an Authorization entry placed in headers is sent as well.
            request.addHeader("Authorization", BasicAuthUtils.toAuthorizationHeader(effectiveUserName, effectivePassword));
        };

        return this;
    }

    public RestRequestBuilder endpointAuth(long computerGuid, String loginKey, Long authDate) {
        this.authProvider = (builder, request) -> {
            // A new authenticator is created on each execution, so the header is computed every
            // time the request runs, using the captured guid, key and date.
            EndpointLoginAuthenticator authenticator = new EndpointLoginAuthenticator();

            log.trace("Attempted to create a endpointToken.");
            request.addHeader("Authorization", authenticator.toAuthorizationHeader(computerGuid, loginKey, authDate));
        };

        return this;
    }

    public RestRequestBuilder bearerAuth(String token) {
        this.authProvider = (builder, request) -> request.addHeader("Authorization", "Bearer " + token);

        return this;
    }

    public RestRequestBuilder username(String username) {
        // Checked here because basicAuth treats a null username as a request for the config
        // defaults.
        Objects.requireNonNull(username);

        basicAuth(username, null);
        return this;
    }

    public RestRequestBuilder as(IUsernamed user) {
        return username(user.getUsername());
    }

    public RestRequestBuilder as(IRestRequestIdentity identity) {
        this.authProvider = (builder, request) -> {
            // Unlike the other providers, this one writes into the builder's headers map instead
            // of the request. It takes effect only because execute runs authentication before
            // prepareHeaders copies the headers, and the value then stays in the map for later
            // executions.
            header("Authorization", identity.httpAuthorizationHeader());
        };
        return this;
    }

    /**
     * Whether or not to allow HttpClient handle redirects for this request. If false, the downstream must correctly handle redirects
     * when receiving the response object.
     *
     * @param allowRedirects True to let the client handle redirects, else false.
     * @return this
     */
    public RestRequestBuilder allowRedirects(boolean allowRedirects) {
        this.allowRedirects = allowRedirects;
        return this;
    }

    // ==== Execute =================================================================================

    public IRestResponse execute() {
        // Uses the config serializer both for Accept and, through getSerializedBody, for the body.
        return execute(config.getSerializerDeserializer());
    }

    public void executeAsyncParallel(IRestResponseCallback restResponseCallback) {
        executeAsyncParallel(restResponseCallback, config.getSerializerDeserializer());
    }

    public void executeAsyncParallel(IRestResponseCallback restResponseCallback, IRestSerializerDeserializer serializerDeserializer) {
        executeAsync(RestCallType.ASYNC_PARALLEL, restResponseCallback, serializerDeserializer);
    }

    public void executeAsyncSerial(IRestResponseCallback restResponseCallback) {
        executeAsyncSerial(restResponseCallback, config.getSerializerDeserializer());
    }

    public void executeAsyncSerial(IRestResponseCallback restResponseCallback, IRestSerializerDeserializer serializerDeserializer) {
        executeAsync(RestCallType.ASYNC_SERIAL, restResponseCallback, serializerDeserializer);
    }

    private void executeAsync(RestCallType restCallType, IRestResponseCallback restResponseCallback, IRestSerializerDeserializer serializerDeserializer) {
        IRestAsyncService restAsyncService = this.config.getRestAsyncService();
        // Throws before anything is queued when config has no async service.
        if (restAsyncService == null) {
            throw new IllegalStateException("No rest async service available for async request. Request=" + this.relativeUrl);
        }
        if (restCallType == null) {
            throw new IllegalArgumentException("RestCallType must not be null!");
        }
        // SYNC is rejected, which leaves only ASYNC_SERIAL and ASYNC_PARALLEL.
        if (!restCallType.isAsync()) {
            throw new IllegalArgumentException("RestCallType must async!");
        }

        // One context is shared by the async service and the executor, so anything the service
        // records on it, such as markAsyncStartTime, belongs to this same request.
        var requestContext = new RequestContext(this, restCallType);

        // Defers building and sending: the URL, body and headers are read from this builder only
        // when the service calls execute, so builder changes made before then are included.
        IRestRequestExecutor requestExecutor = new IRestRequestExecutor() {
            @Override
            public IRestResponse execute() {
                return RestRequestBuilder.this.execute(requestContext, serializerDeserializer);
            }
        };

        restAsyncService.asyncRequest(restCallType, requestContext, requestExecutor, restResponseCallback);
    }

    public IRestResponse execute(IRestSerializerDeserializer serializerDeserializer) {
        // Creates a fresh SYNC context on each call, so the same builder can be executed again.
        return execute(new RequestContext(this, RestCallType.SYNC), serializerDeserializer);
    }

    private IRestResponse execute(IRequestContext requestContext, IRestSerializerDeserializer serializerDeserializer) {
        // Path placeholders and query parameters are resolved again on every execution rather than
        // cached.
        String requestUrl = constructRequestUrl();

        HttpUriRequestBase request;
        switch (requestMethod) {
            case DELETE:
                request = new HttpDelete(requestUrl);
                break;
            case GET:
                request = new HttpGet(requestUrl);
                break;
            case HEAD:
                request = new HttpHead(requestUrl);
                break;
            case PATCH:
                // Only PATCH, POST and PUT receive an entity; the other methods ignore body and
                // multipart parts.
                HttpPatch patchRequest = new HttpPatch(requestUrl);
                setEntity(patchRequest);
                request = patchRequest;
                break;
            case POST:
                HttpPost postRequest = new HttpPost(requestUrl);
                setEntity(postRequest);
                request = postRequest;
                break;
            case PUT:
                HttpPut putRequest = new HttpPut(requestUrl);
                setEntity(putRequest);
                request = putRequest;
                break;
            case OPTIONS:
                request = new HttpOptions(requestUrl);
                break;
            default:
                throw new IllegalArgumentException("Unknown request method " + requestMethod);
        }

        // Authentication is applied before the builder's headers are copied onto the request
        if (this.authProvider != null) {
            this.authProvider.addAuthentication(this, request);
        }

        prepareHeaders(serializerDeserializer, request);

        return restRequester.makeRequest(requestContext, request, serializerDeserializer);
    }

    // ==== Request internals =======================================================================

    public String constructRequestUrl() {
        // For example, "users/{id}/orders" with id=42 and page=2 becomes users/42/orders under the
        // config prefix, with page=2 added as a query parameter.
        String requestUrl = relativeUrl;

        for (Map.Entry<String, String> kv : pathParameterMap.entrySet()) {
            // Plain text replacement of every occurrence of {name}; placeholders with no map entry
            // stay in the URL unchanged.
            requestUrl = requestUrl.replace("{" + kv.getKey() + "}", kv.getValue());
        }

        return urlFromQueryParams(requestUrl, queryParameters);
    }

    private String urlFromQueryParams(String relativeUrl, Multimap<String, String> queryParameters)  {

        try {
            // A literal ? in the path is refused, so query values can only come from
            // queryParameters.
            if(!relativeUrl.isBlank() && relativeUrl.contains("?")){
                throw new URISyntaxException(relativeUrl,"Path contains a question mark.", relativeUrl.indexOf('?'));
            }

            String urlPrefix = this.config.getUrlPrefix();
            String url = urlPrefix != null ? StringUtils.stripEnd(this.config.getUrlPrefix(), "/"): "";

            URIBuilder uriBuilder = new URIBuilder(url, StandardCharsets.UTF_8)
                    .appendPath(relativeUrl);

            if (queryParameters != null && !queryParameters.isEmpty()) {
                queryParameters.forEach(uriBuilder::addParameter);
            }

            return uriBuilder.toString();
        }catch (URISyntaxException e){
            // Every URISyntaxException, including the one thrown above for ?, is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    private void setEntity(ClassicHttpRequest request) {
        // Multipart takes precedence when present; otherwise the serialized body is sent, which is
        // an empty string when body is null.
        if (multipartBuilder != null) {
            request.setEntity(multipartBuilder.build());
        } else {
            addBody(request, getSerializedBody());
        }
    }

    private void addBody(ClassicHttpRequest request, String serializedBody) {
        // The body's Content-Type comes from the config serializer, even when execute was given a
        // different serializer for Accept.
        MediaType mediaType = this.config.getSerializerDeserializer().getMediaType();

        StringEntity stringEntity;
        try {
            stringEntity = new StringEntity(serializedBody, ContentType.create(mediaType.toString(), StandardCharsets.UTF_8));
        } catch (UnsupportedCharsetException e) {
            throw new DebugRuntimeException("Unable to wrap data string in a StringEntity object!", e);
        }
        request.setEntity(stringEntity);
        // The Content-Type header is set explicitly to the bare media type, while the entity
        // itself carries the UTF-8 charset.
        request.setHeader("Content-Type", mediaType.toString());
    }

    public int getApproxBodySize() {
        // Counts characters of the serialized form, not bytes; with a multipart body or no body
        // the result is 0 because body is null.
        return getSerializedBody().length();
    }

    private String getSerializedBody() {
        // A null cache means either that nothing has been serialized yet or that body() was called
        // since the last serialization.
        if (serializedBody != null) {
            return serializedBody;
        }
        serializedBody = serializeBody(body, config.getSerializerDeserializer());
        return serializedBody;
    }

    public static String serializeBody(Object body, IRestSerializerDeserializer serializerDeserializer) {
        // A null body serializes to the empty string without calling the serializer.
        if (body == null) {
            return "";
        }
        try {
            return serializerDeserializer.serialize(body);
        } catch (IOException e) {
            // The IOException is wrapped in an unchecked exception and passed along as an
            // argument.
            throw new RequestFailedException("Unable to serialize body!", e);
        }
    }

    private void prepareHeaders(IRestSerializerDeserializer serializerDeserializer, HttpUriRequestBase request) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            request.addHeader(entry.getKey(), entry.getValue());
        }
        // Builder headers are appended first; setHeader then replaces any Accept among them with
        // the media type of the serializer given to execute.
        request.setHeader("Accept", serializerDeserializer.getMediaType().toString());
        // Makes the request report its absolute URI rather than only the path.
        request.setAbsoluteRequestUri(true);
    }

    // ==== Accessors ===============================================================================

    public IRestRequester.HttpMethod getRequestMethod() {
        return requestMethod;
    }

    public String getRelativeUrl() {
        return relativeUrl;
    }

    public Multimap<String, String> getQueryParameters() {
        // Returns the live multimap, so callers can change parameters without going through the
        // builder methods.
        return queryParameters;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getMemo() {
        return memo;
    }

    public Object getBody() {
        return body;
    }

    public MultipartEntityBuilder getMultipartBuilder() {
        return multipartBuilder;
    }

    public RequestAuthProvider getAuthProvider() {
        // May be null when config supplies no provider and none was set afterwards.
        return authProvider;
    }

    public boolean isAllowRedirects() {
        return allowRedirects;
    }

    public IRestRequesterConfig getConfig() {
        return config;
    }

    public String getDownloadFilePath() {
        // Null when the constructor received a blank path.
        return downloadFilePath;
    }

    public Map<String, String> getPathParameterMap() {
        return pathParameterMap;
    }

    @Override
    public String toString() {
        return "RestRequestBuilder{" +
                "requestMethod=" + requestMethod +
                ", relativeUrl='" + relativeUrl + '\'' +
                ", queryParameters=" + queryParameters +
                ", headers=" + headers +
                ", body=" + body +
                ", multipartBuilder=" + multipartBuilder +
                ", authProvider=" + authProvider +
                ", allowRedirects=" + allowRedirects +
                ", config=" + config +
                ", restRequester=" + restRequester +
                ", downloadFilePath='" + downloadFilePath + '\'' +
                ", memo='" + memo + '\'' +
                ", pathParameterMap=" + pathParameterMap +
                '}';
    }
}
