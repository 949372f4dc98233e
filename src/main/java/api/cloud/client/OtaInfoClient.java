/*
 * Asks the API gateway for OTA update information for a device at its current version. The device
 * and version form the resource path, and the request carries no body and a user_id parameter set
 * to the Cognito identity ID. The reply is parsed into a CloudApiResponse, and its status is also
 * stored in the status field that this class uses but does not declare.
 */
package api.cloud.client;

import api.gateway.ApiGatewayClient;

import app.config.AppConfig;
import app.log.AppLog;
import app.log.UserApiClient;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.http.HttpClient;
import com.amazonaws.http.HttpRequest;
import com.amazonaws.http.HttpResponse;
import com.amazonaws.http.UrlHttpClient;
import com.quavofen.nextenergy.jsonparser.ArchiveJsonParser_v2;
import com.quavofen.nextenergy.jsonparser.CloudApiResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class OtaInfoClient extends UserApiClient
{
    public OtaInfoClient(CognitoCredentialsProvider credentialsProvider)
    {
        super(credentialsProvider);
    }


    /**
     * Returns null without any network call when the device, the version or the credentials
     * provider is missing. Otherwise it returns the parsed response, which can itself be null, and
     * IO and JSON errors propagate.
     */
    public CloudApiResponse getOtaInfo(String device, String currentVersion)
            throws IOException, JSONException
    {
        if (device == null || currentVersion == null
                || credentialsProvider == null)
        {
            return null;
        }

        ApiGatewayClient client = new ApiGatewayClient(
                AppConfig.awsRegion.getName(), credentialsProvider);
        String userId = credentialsProvider.getIdentityId();
        HttpClient httpClient = new UrlHttpClient(new ClientConfiguration());
        // Both values go straight into the path. For example, device "cube" and version "1.2" give
        // case/device/cube/getOTAInfo/1.2.
        String resource = String.format("case/device/%s/getOTAInfo/%s", device,
                currentVersion);
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("user_id", userId);
        HttpRequest request = client.createRequest(AppConfig.apiGatewayUrl,
                resource, null, parameters);
        // The full request URI is logged before execution, so it is recorded even if the call then
        // fails.
        AppLog.debugTagged("ecogenie",
                "ArchiveOTA: " + request.getUri().toString());
        HttpResponse response = httpClient.execute(request);
        CloudApiResponse cloudApiResponse = new ArchiveJsonParser_v2()
                .parse(response.getContent());

        if (cloudApiResponse != null)
        {
            // status changes only when parsing succeeds, so a null parse leaves the earlier value
            // in place.
            status = cloudApiResponse.getStatus();

            cloudApiResponse.getMessage();
        }

        return cloudApiResponse;
    }

}
