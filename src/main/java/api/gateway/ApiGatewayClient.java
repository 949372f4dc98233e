/*
 * Builds SigV4-signed HTTP requests for API Gateway endpoints. createRequest assembles a
 * DefaultRequest from the URL, the resource path, the caller's headers and an optional JSON body.
 * It signs the request with the region-bound signer and the credentials provider, then turns it
 * into an HttpRequest through the shared factory and client configuration. The signer,
 * configuration and factory are created once in the constructor and reused by every call.
 */
package api.gateway;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.DefaultRequest;
import com.amazonaws.Request;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.http.ExecutionContext;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.http.HttpRequest;
import com.amazonaws.http.HttpRequestFactory;
import com.amazonaws.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.Map;

public class ApiGatewayClient {

    private final AWS4Signer signer;
    private final AWSCredentialsProvider credentialsProvider;
    private final ClientConfiguration clientConfiguration;
    private final HttpRequestFactory requestFactory;

    public ApiGatewayClient(String region, AWSCredentialsProvider credentialsProvider) {
        signer = new AWS4Signer();
        // execute-api is the signing name for invoking API Gateway; the region must be the
        // endpoint's region for the signature to match.
        signer.setServiceName("execute-api");
        signer.setRegionName(region);

        this.credentialsProvider = credentialsProvider;
        clientConfiguration = new ClientConfiguration();
        requestFactory = new HttpRequestFactory();
    }

    /**
     * Creates HttpRequest
     */
    public HttpRequest createRequest(String url, String resourcePath, String body, Map<String, String> headers) {
        Request request = new DefaultRequest("Apigateway");
        request.setResourcePath(resourcePath);
        request.setEndpoint(URI.create(url));

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                request.addHeader(entry.getKey(), entry.getValue());
            }
        }

        // A non-null body, even an empty string, makes a POST whose Content-Length is the UTF-8
        // byte count ("{}" gives 2); a null body gives a GET with no content.
        boolean isPostMethod = (body != null);
        request.setHttpMethod(isPostMethod ? HttpMethodName.POST : HttpMethodName.GET);
        if (isPostMethod) {
            byte[] contentBytes = body.getBytes(StringUtils.UTF8);
            request.setContent(new ByteArrayInputStream(contentBytes));
            request.addHeader("Content-Length", String.valueOf(contentBytes.length));
        }
        // These are added after the caller's headers, so they replace any caller value of the same
        // name, and before signing, so the signature covers them.
        request.addHeader("Content-Type", "application/json");
        request.addHeader("Accept", "application/json");

        ExecutionContext ec = new ExecutionContext();
        if (request.getHeaders().containsKey("User-Agent")) {
            ec.setContextUserAgent((String) request.getHeaders().get("User-Agent"));
        }
        // With no credentials provider the request goes out unsigned.
        if (credentialsProvider != null && signer != null) {
            signer.sign(request, credentialsProvider.getCredentials());
        }
        return requestFactory.createHttpRequest(request, clientConfiguration, ec);
    }
}
