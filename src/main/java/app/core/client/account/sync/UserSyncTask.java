/*
 * Fetches the signed-in user's record from the cloud API on a background thread and applies it to
 * UserAccountManager on the UI thread. doInBackground takes the Cognito identity id, stores it as
 * the user id, sends a signed GET for that user, and parses the response. onPostExecute stores the
 * data on status 200, clears it on 404, and then always calls the listener. Any exception, missing
 * provider or missing client makes the result null.
 */
package app.core.client.account.sync;

import android.content.Context;
import android.os.AsyncTask;

import api.gateway.ApiGatewayClient;
import app.account.session.UserAccountManager;
import app.config.AppConfig;
import app.log.AppLog;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.http.HttpClient;
import com.amazonaws.http.HttpRequest;
import com.amazonaws.http.HttpResponse;
import com.amazonaws.http.UrlHttpClient;
import com.quavofen.ecogenie.cloudapi.data.DeviceRegistration;
import com.quavofen.nextenergy.jsonparser.UserJsonParser;
import com.quavofen.nextenergy.jsonparser.UserJsonParser.MiriLinUserOutput;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class UserSyncTask extends AsyncTask<Void, Void, MiriLinUserOutput> {

    private Context context;
    private UserAccountManager userSession;
    private UserSyncListener listener;

    public UserSyncTask(Context context) {
        this.context = context;
        this.userSession = UserAccountManager.getInstance(context);
    }

    /**
     * Returns this so the call can be chained; it must be set before execute for onPostExecute to
     * see it.
     */
    public UserSyncTask setListener(UserSyncListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected MiriLinUserOutput doInBackground(Void... voids) {
        try {
            // identity ID
            CognitoCredentialsProvider cognitoProvider = userSession.getCredentialsProvider();
            if (cognitoProvider != null) {
                String identityID = cognitoProvider.getIdentityId();
                // The user id is saved before the request, so it is updated even if the request
                // later fails.
                userSession.setUserId(identityID);

                AppLog.debugTagged("NDUserSync", "identityID= " + identityID);

                // request
                final ApiGatewayClient client = userSession.createIdentityClient(cognitoProvider);
                if (client != null) {
                    HttpClient requestClient = new UrlHttpClient(new ClientConfiguration());

                    try {

                        // The identity id is sent twice, as the last path segment and as the
                        // user_id query parameter.
                        final String path = "service/hems/getUser/" + identityID;
                        final Map<String, String> parameters = new HashMap<>();
                        parameters.put("user_id", identityID);
                        final HttpRequest request = client.createRequest(AppConfig.apiGatewayDraftUrl, path, null, parameters);
                        final HttpResponse response = requestClient.execute(request);
                        // If the parser returns a different type, the cast throws
                        // ClassCastException. That exception is not an IOException, so the outer
                        // catch handles it and the task returns null.
                        return (MiriLinUserOutput) new UserJsonParser().parse(response.getContent());

                    } catch (IOException ioe) {
                        AppLog.debugTagged("NDUserSync", "GetMiriLinUser::Exception" + ioe.getMessage());

                        ioe.printStackTrace();
                    }
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(MiriLinUserOutput output) {
        // Statuses other than 200 and 404, and a null output, leave the stored user data
        // unchanged.
        if(output != null){
            AppLog.debugTagged("NDUserSync", "GetMiriLinUser::onPostExecute(), " + output.status() + "/" + output.message());

            int status = output.status();
            if (200 == status) {
                DeviceRegistration data = (DeviceRegistration) output.getData();
                UserAccountManager.getInstance(context).setUserData(data);
            }else if (404 == status){
                userSession.clearUserData();
            }
        }

        // Runs for null output too, so listeners must accept null as the failure case.
        if (listener != null) {
            listener.onUserSynced(output);
        }
    }

    public interface UserSyncListener {

        void onUserSynced(MiriLinUserOutput output);
    }
}
