/*
 * Turns an exception message into a short error text and a map of details. The text before the
 * first '(' becomes the error message, and the part between the first and second '(' is parsed
 * into key/value details. Any later parts are only logged. If the message is null or empty, the
 * message stays "Internal Error" and the map stays empty.
 */
package app.account.session;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ExceptionParser {
    private String errorMessage = "Internal Error";
    private Map<String, String> errorDetails = new HashMap<String, String>();

    public ExceptionParser(){
    }

    public void parse(Exception e){
        String message = e.getMessage();
        if (message != null && message.length() > 0){
            String delim = "\\(";
            // Example: "Bad input (Code: 400; Type: Client)" gives the message "Bad input ", with
            // its trailing space kept, and the details {Code=400, Type=Client}.
            String[] messages = message.split(delim);
            if (messages != null && messages.length > 0){
                for (int i=0; i<messages.length; i++){
                    Log.d("UserAccountManager", "parse exception: " + messages[i]);
                    if (i == 0)
                        errorMessage = messages[0].toString();
                    else if (i == 1)
                        parseDetails(messages[1]);
                }
            }
        }
    }

    public String getErrorMessage(){
        return errorMessage;
    }

    public Map<String, String> getErrorDetails(){
        return errorDetails;
    }

    // Parses "key: value; key: value)" pairs that follow the first '(' of the message
    private void parseDetails(String messageData){
        if (!TextUtils.isEmpty(messageData)) {
            messageData = messageData.replace(")", "");
            String delim = ";";
            String[] messages = messageData.split(delim);
            for (int i = 0; i < messages.length; i++) {
                // Only the first two colon-separated tokens are kept, so a value that contains ':'
                // is cut short, and a pair with no ':' is skipped.
                String[] tokens = messages[i].split(":");
                if (tokens != null && tokens.length > 1)
                    errorDetails.put(tokens[0].trim(), tokens[1].trim());
            }
        }
    }
}
