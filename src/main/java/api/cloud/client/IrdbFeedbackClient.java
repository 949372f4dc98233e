/*
 * Sends infrared-remote learning feedback for air conditioners to the API gateway's
 * irdb/v1/feedback resource. submitBrandCandidate and submitMatch build the same JSON body from an
 * IrRemoteInfo and differ only in set_method. Both hand the body to postFeedback, which signs a
 * request with the inherited Cognito credentials provider, adds the caller's identity ID as
 * user_id, executes the request and reads the status from the parsed reply. postFeedback returns
 * null when no provider is set, and both public methods turn that into false, so a caller sees
 * true only when the parsed status is 200.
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
import com.quavofen.nextenergy.jsonparser.GenericApiJsonParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IrdbFeedbackClient extends UserApiClient
{
    public IrdbFeedbackClient(CognitoCredentialsProvider credentialsProvider)
    {
        super(credentialsProvider);
    }


    /**
     * Reports the outcome of a brand-candidate attempt, with result sent as learn_result. Returns
     * false both when credentials are missing and when the server status is not 200; network and
     * JSON errors propagate as exceptions.
     */
    public boolean submitBrandCandidate(String irUuid, String deviceUuid,
            IrRemoteInfo remoteInfo, boolean result)
            throws IOException, JSONException
    {
        JSONObject data = new JSONObject();
        data.put("device_uuid", deviceUuid);
        data.put("ir_uuid", irUuid);
        // electrical_type is fixed, so these calls only ever describe air-conditioner remotes.
        data.put("electrical_type", "AIRCOND");
        data.put("set_method", "BRAND_CANDIDATE");
        data.put("brand_code", remoteInfo.getBrandCode());
        data.put("model", remoteInfo.getModel());
        data.put("remote", remoteInfo.getRemote());
        data.put("library_id", remoteInfo.getLibraryId());
        data.put("irdb_version", remoteInfo.getIrdbVersion());
        data.put("learn_result", result);

        // null means no credentials, treated as failure
        Boolean posted = postFeedback(data.toString());
        // Unboxing a null Boolean would throw, so the null check has to come first.
        return posted != null && posted;
    }


    /**
     * Builds the same body as submitBrandCandidate except that set_method is MATCH, so any key
     * added to one should be added to the other.
     */
    public boolean submitMatch(String irUuid, String deviceUuid,
            IrRemoteInfo remoteInfo, boolean result)
            throws IOException, JSONException
    {
        JSONObject data = new JSONObject();
        data.put("device_uuid", deviceUuid);
        data.put("ir_uuid", irUuid);
        data.put("electrical_type", "AIRCOND");
        data.put("set_method", "MATCH");
        data.put("brand_code", remoteInfo.getBrandCode());
        data.put("model", remoteInfo.getModel());
        data.put("remote", remoteInfo.getRemote());
        data.put("library_id", remoteInfo.getLibraryId());
        data.put("irdb_version", remoteInfo.getIrdbVersion());
        data.put("learn_result", result);

        // null means no credentials, treated as failure
        Boolean posted = postFeedback(data.toString());
        return posted != null && posted;
    }

    /**
     * Returns true for a parsed status of 200 and false for any other status or a reply that
     * parses to null. It returns null only when credentials are absent, and it does not catch an
     * IOException from execute.
     */
    private Boolean postFeedback(String body) throws IOException
    {
        final String TAG = "IRDBFeedback";

        String serverUrl = AppConfig.apiGatewayUrl;

        // Checked before any client is built, so getIdentityId is never called on a null provider.
        if (credentialsProvider == null)
            return null;

        ApiGatewayClient client = new ApiGatewayClient(AppConfig.awsRegion.getName(),
                credentialsProvider);
        String userId = credentialsProvider.getIdentityId();
        // A fresh HTTP client with a default configuration is built on each call; this class keeps
        // nothing between calls.
        HttpClient httpClient = new UrlHttpClient(new ClientConfiguration());
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("user_id", userId);
        // createRequest takes the gateway base URL, the resource path, the JSON body and the query
        // parameters, and user_id carries the Cognito identity ID.
        HttpRequest request = client.createRequest(serverUrl, "irdb/v1/feedback",
                body, parameters);
        HttpResponse response = httpClient.execute(request);
        // The body is logged only after execute returns, so a thrown IOException skips this log
        // line.
        AppLog.info(TAG,
                "postResult(): user_id=" + userId + "\n" + body.toString());
        GenericApiJsonParser.GenericResponse result = (new GenericApiJsonParser())
                .parse(response.getContent());

        // A reply that cannot be parsed counts as a failure instead of throwing.
        if (result == null)
        {
            return false;
        }

        if (result.status() == 200)
        {
            return true;
        }

        return false;
    }

    /**
     * Read-only holder whose five values are copied into every feedback body. libraryId is an int,
     * so it is always sent as a JSON number.
     */
    public static class IrRemoteInfo
    {
        private String brandCode;
        private String model;
        private String remote;
        private int    libraryId;
        private String irdbVersion;

        public IrRemoteInfo(String brandCode, String model, String remote,
                int libraryId, String irdbVersion)
        {
            super();
            this.brandCode = brandCode;
            this.model = model;
            this.remote = remote;
            this.libraryId = libraryId;
            this.irdbVersion = irdbVersion;
        }


        public String getBrandCode()
        {
            return brandCode;
        }


        public int getLibraryId()
        {
            return this.libraryId;
        }


        public String getModel()
        {
            return model;
        }


        public String getRemote()
        {
            return remote;
        }


        public String getIrdbVersion()
        {
            return this.irdbVersion;
        }
    }
}
