/*
 * Calls the user endpoints of the cloud API gateway on behalf of the signed-in Cognito identity.
 * Every method follows the same sequence: build an ApiGatewayClient from the configured region and
 * the credentials provider, read the identity id into a user_id header, create a request against
 * either the main or the draft gateway URL, execute it with a fresh UrlHttpClient, and parse the
 * body with the JSON parser for that endpoint. A null credentials provider makes every call return
 * null or false without any network work. Status codes parsed by most calls are kept in the shared
 * status field.
 */
package app.log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.http.HttpClient;
import com.amazonaws.http.HttpRequest;
import com.amazonaws.http.HttpResponse;
import com.amazonaws.http.UrlHttpClient;
import com.google.gson.Gson;
import com.quavofen.nextenergy.jsonparser.GenericApiJsonParser;
import com.quavofen.nextenergy.jsonparser.MemberJsonParser;
import com.quavofen.nextenergy.jsonparser.UserJsonParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import api.gateway.ApiGatewayClient;
import app.config.AppConfig;

/**
 * UserApiClient
 *
 * create, update and get user information
 */
public class UserApiClient {

    /**
     * Set once in the constructor; null means no user is signed in.
     */
    protected CognitoCredentialsProvider credentialsProvider = null;
    /**
     * Last status parsed by getUser, listUsers or the lock, unlock and remove calls. It stays 0
     * until one of them parses a response, and keeps its previous value when parsing yields null.
     */
    protected int status = 0;

    public UserApiClient(CognitoCredentialsProvider credentialsProvider){
        this.credentialsProvider = credentialsProvider;
    }

    // Create User API
    public UserJsonParser.MiriLinUserOutput createUser(Map<String, String> input_map)
            throws IOException {

        // Stays null when no provider is set; network and read failures propagate as IOException.
        UserJsonParser.MiriLinUserOutput model = null;

        if(this.credentialsProvider != null){

            ApiGatewayClient client = new ApiGatewayClient(AppConfig.awsRegion.getName(), this.credentialsProvider);
            String user_id = this.credentialsProvider.getIdentityId();
            //Creation of an HTTP client
            ClientConfiguration configuration = new ClientConfiguration();
            // A new HTTP client with default configuration is built on every call; nothing is
            // reused between requests.
            final HttpClient httpClient = new UrlHttpClient(configuration);

            Map <String, String> headerParams = new HashMap<>();
            headerParams.put("user_id", user_id);   // cognito credential user id

            // input_map is modified in place, so it must be mutable, and any caller value under
            // user_id is overwritten by the identity id.
            input_map.put("user_id", user_id);      // cognito credential user id

            // build request params
            Gson gson = new Gson();
            // Gson writes the map as a flat JSON object of strings, so name=Ann becomes
            // {"name":"Ann","user_id":"<id>"}, with keys in the map's iteration order.
            String body = gson.toJson(input_map);
            AppLog.debugTagged("ApiGatewayUtil", "createUser():" + '\n' + "user: " + user_id + '\n' + body);

            // The path carries no identity segment, unlike updateUser and getUser; here the
            // identity travels only in the header and the body.
            HttpRequest request = client.createRequest(AppConfig.apiGatewayUrl, "service/hems/createUser/", body, headerParams);

            // Send request to API Gateway, parse response message into the user model
            HttpResponse response = httpClient.execute(request);
            UserJsonParser userParser = new UserJsonParser();
            // The cast assumes UserJsonParser returns a MiriLinUserOutput for this endpoint; any
            // other type throws ClassCastException.
            model = (UserJsonParser.MiriLinUserOutput) userParser.parse(response.getContent());

        }

        return model;
    }

    // Update User API
    public UserJsonParser.MiriLinUserOutput updateUser(Map<String, String> input_map)
            throws IOException {

        // Same contract as createUser: null when signed out or unparsable. The status field is
        // not updated.
        UserJsonParser.MiriLinUserOutput model = null;

        if(this.credentialsProvider != null){

            ApiGatewayClient client = new ApiGatewayClient(AppConfig.awsRegion.getName(), this.credentialsProvider);
            String user_id = this.credentialsProvider.getIdentityId();

            //Creation of an HTTP client
            ClientConfiguration configuration = new ClientConfiguration();
            final HttpClient httpClient = new UrlHttpClient(configuration);

            // The identity id is appended to the path, so identity abc gives
            // service/hems/updateUser/abc; as in createUser, it is also put in the header and
            // written into input_map.
            String api_url = "service/hems/updateUser/"+ user_id;
            Map <String, String> headerParams = new HashMap<>();
            headerParams.put("user_id", user_id);

            input_map.put("user_id", user_id);

            // build request params
            Gson gson = new Gson();
            String body = gson.toJson(input_map);
            HttpRequest request = client.createRequest(AppConfig.apiGatewayUrl, api_url, body, headerParams);

            // Send request to API Gateway, parse response message into the user model
            HttpResponse response = httpClient.execute(request);
            UserJsonParser userParser = new UserJsonParser();
            model = (UserJsonParser.MiriLinUserOutput) userParser.parse(response.getContent());
        }
        return model;
    }

    /**
     * Gets the signed-in user and keeps the response status.
     *
     * @return the parsed user, or null when nobody is signed in
     */
    public UserJsonParser.MiriLinUserOutput getUser()
            throws IOException {

        // Stays null without a provider; otherwise it holds the parsed model, which may itself be
        // null.
        UserJsonParser.MiriLinUserOutput model = null;

        if(this.credentialsProvider != null){   // user sign-in

            //create AWS client object for sending request to AWS
            ApiGatewayClient client = new ApiGatewayClient(AppConfig.awsRegion.getName(), this.credentialsProvider);
            String user_id = this.credentialsProvider.getIdentityId();
            AppLog.debugTagged("ApiGatewayUtil", "GetSampleUser():: usr id:"+user_id);
            //Creation of an HTTP client
            ClientConfiguration configuration = new ClientConfiguration();
            final HttpClient httpClient = new UrlHttpClient(configuration);

            // As in updateUser, the identity id is the last path segment, and no body is sent.
            String api_url = "service/hems/getUser/"+ user_id;
            Map <String, String> headerParams = new HashMap<>();
            headerParams.put("user_id", user_id);

            //but body has to be null
            HttpRequest request = client
                    .createRequest(AppConfig.apiGatewayUrl,api_url, null, headerParams);

            //Send request to API Gateway
            HttpResponse response = httpClient.execute(request);
            //retrieve the data
            UserJsonParser userParser = new UserJsonParser();
            model = (UserJsonParser.MiriLinUserOutput) userParser.parse(response.getContent());

            // Only a non-null model updates the shared status field.
            if(model != null) {
                status = model.status();
                String message = model.message();
            }
        }
        return model;
    }

    @Deprecated
    public boolean unlockUser(String s_area_id, String target_user_id, String info)
            throws IOException {

        // s_area_id is spliced into the path as given, so 12 gives
        // service/hems/serviceArea/12/unlockUser. This call, listUsers and lockUser go to the
        // draft gateway URL rather than the main one.
        String api_url ="service/hems/serviceArea/" + s_area_id + "/unlockUser";

        AppLog.debugTagged("ApiGatewayUtil", "unlockUser(): path= " + api_url);

        boolean is_successful = false;
        if(this.credentialsProvider != null){

            ApiGatewayClient client = new ApiGatewayClient(AppConfig.awsRegion.getName(), this.credentialsProvider);
            String user_id = this.credentialsProvider.getIdentityId();

            //Creation of an HTTP client
            ClientConfiguration configuration = new ClientConfiguration();
            final HttpClient httpClient = new UrlHttpClient(configuration);

            Map<String, String> headerParams = new HashMap<>();
            headerParams.put("user_id", user_id);

            // The body is built by hand; JSONObject.quote adds the quotes and escapes, so target
            // ab"c becomes {"user_id":"ab\"c"}. Here user_id names the target user, while the
            // header user_id carries the caller's identity.
            String body = "{\"user_id\":" + JSONObject.quote(target_user_id) + "}";

            // create request
            HttpRequest request = client
                    .createRequest(AppConfig.apiGatewayDraftUrl,api_url, body, headerParams);

            //Send request to API Gateway
            HttpResponse response = httpClient.execute(request);
            GenericApiJsonParser responseParser = new GenericApiJsonParser();
            GenericApiJsonParser.GenericResponse response_model =
                    (GenericApiJsonParser.GenericResponse) responseParser.parse(response.getContent());

            if(response_model != null) {
                status = response_model.status();
                String message = response_model.message();
                // Success means the parsed status is exactly 200; an unparsable body returns false
                // and leaves status unchanged.
                if(status == 200) is_successful = true; // HTTP ok
            }
        }
        return is_successful;
    }

    @Deprecated
    public MemberJsonParser.MemberList listUsers(long s_area_id)
            throws IOException {

        MemberJsonParser.MemberList model = null;
        // The numeric area id goes into the path, so 5 gives service/hems/serviceArea/5/listUsers;
        // the request carries no body.
        String request_url ="service/hems/serviceArea/" + s_area_id + "/listUsers";
        AppLog.debugTagged("ApiGatewayUtil", "listUsers(): area_id= " + s_area_id);

        if(this.credentialsProvider != null){

            ApiGatewayClient client = new ApiGatewayClient(AppConfig.awsRegion.getName(), this.credentialsProvider);
            String user_id = this.credentialsProvider.getIdentityId();

            //Creation of an HTTP client
            ClientConfiguration configuration = new ClientConfiguration();
            final HttpClient httpClient = new UrlHttpClient(configuration);

            Map<String, String> headerParams = new HashMap<>();
            headerParams.put("user_id", user_id);

            String body = null;

            HttpRequest request = client
                    .createRequest(AppConfig.apiGatewayDraftUrl,request_url, body, headerParams);

            // Send request to API Gateway
            HttpResponse response = httpClient.execute(request);
            // Parsed as a member list; a null result returns null and leaves status as it was.
            MemberJsonParser responseParser = new MemberJsonParser();
            model =
                    (MemberJsonParser.MemberList) responseParser.parse(response.getContent());

            if(model != null) {
                status = model.status();
                String message = model.message();
            }
        }

        return model;
    }

    @Deprecated
    public boolean lockUser(String s_area_id, String target_user_id, String info)
            throws IOException {

        // Mirrors unlockUser against the lockUser path, with the same draft URL, body shape and
        // 200 check.
        String api_url ="service/hems/serviceArea/" + s_area_id + "/lockUser";
        AppLog.debugTagged("ApiGatewayUtil", "lockUser(): path= " + api_url);

        boolean is_successful = false;
        if(this.credentialsProvider != null){

            ApiGatewayClient client = new ApiGatewayClient(AppConfig.awsRegion.getName(), this.credentialsProvider);
            String user_id = this.credentialsProvider.getIdentityId();
            
            //Creation of an HTTP client
            ClientConfiguration configuration = new ClientConfiguration();
            final HttpClient httpClient = new UrlHttpClient(configuration);

            Map<String, String> headerParams = new HashMap<>();
            headerParams.put("user_id", user_id);

            // Same escaped one-field body as unlockUser, keyed "user_id".
            String body = "{\"user_id\":" + JSONObject.quote(target_user_id) + "}";

            // Logs the whole body, target id included, whenever debug logging is enabled for this
            // tag.
            AppLog.debugTagged("ApiGatewayUtil", "body:" + body);

            HttpRequest request = client
                    .createRequest(AppConfig.apiGatewayDraftUrl,api_url, body, headerParams);

            // Send request to API Gateway
            HttpResponse response = httpClient.execute(request);
            GenericApiJsonParser responseParser = new GenericApiJsonParser();
            GenericApiJsonParser.GenericResponse response_model =
                    (GenericApiJsonParser.GenericResponse) responseParser.parse(response.getContent());

            if(response_model != null) {
                status = response_model.status();
                String message = response_model.message();
                if(status == 200) is_successful = true;
            }
        }

        return is_successful;
    }

    @Deprecated
    public boolean removeUser(long s_area_id, String target_user_id)
            throws IOException, JSONException {

        // The target id appears twice, as the last path segment and in the body. For example, area
        // 7 and target u1 give service/hems/serviceArea/7/removeUser/u1 with body
        // {"userID":"u1","serviceAreaID":7}.
        String request_url = "service/hems/serviceArea/" + s_area_id + "/removeUser/" + target_user_id;
        AppLog.debugTagged("ApiGatewayUtil", "removeUser(): path= " + request_url);

        boolean is_successful = false;
        if(this.credentialsProvider != null){

            ApiGatewayClient client = new ApiGatewayClient(AppConfig.awsRegion.getName(), this.credentialsProvider);
            String user_id = this.credentialsProvider.getIdentityId();

            //Creation of an HTTP client
            ClientConfiguration configuration = new ClientConfiguration();
            final HttpClient httpClient = new UrlHttpClient(configuration);

            Map<String, String> headerParams = new HashMap<>();
            headerParams.put("user_id", user_id);

            // build request body
            JSONObject obj = new JSONObject();

            // Unlike lock and unlock, the body keys are userID and serviceAreaID, and the area id
            // is written as a JSON number; put can throw the declared JSONException.
            obj.put("userID", target_user_id);
            obj.put("serviceAreaID", s_area_id);

            String body = obj.toString();

            // removeUser goes to the main gateway URL, not the draft one used by the other
            // serviceArea calls.
            HttpRequest request = client
                    .createRequest(AppConfig.apiGatewayUrl,request_url, body, headerParams);

            // Send request to API Gateway
            HttpResponse response = httpClient.execute(request);
            GenericApiJsonParser responseParser = new GenericApiJsonParser();
            GenericApiJsonParser.GenericResponse response_model =
                    (GenericApiJsonParser.GenericResponse) responseParser.parse(response.getContent());

            if(response_model != null) {
                status = response_model.status();
                String message = response_model.message();
                if(status == 200) is_successful = true;
            }
        }

        return is_successful;
    }
}
