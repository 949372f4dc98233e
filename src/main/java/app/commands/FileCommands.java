/*
 * Thin command wrappers over NetworkUtil for file operations on a device addressed by id, host and
 * port. downloadMedia hands the transfer to NetworkUtil and relays its progress callbacks to this
 * class's own listener type. sendLog sends a file/log command naming the log and reads the reply
 * with DoneReplyParser.
 */
package app.commands;

import android.net.Uri;

import app.log.NetworkUtil;
import app.xml.DoneReplyParser;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class FileCommands {

    public interface ProgressListener {
        void onProgress(long progress);
    }


    public Uri downloadMedia(NetworkUtil connection, String id, String host, String port, String mediaPath, String displayName, File file, final ProgressListener progress) throws IOException {
        // The adapter forwards each progress value unchanged and calls progress without a null
        // check, so a listener must be supplied.
        return connection.downloadMedia(id, host, port, mediaPath, displayName, file, new NetworkUtil.ProgressListener() {
            @Override
            public void onProgress(long progressValue) {
                progress.onProgress(progressValue);
            }
        });
    }

    public boolean sendLog(NetworkUtil connection, String id, String host, String port, String name) throws NetworkUtil.UnauthorizedException, XmlPullParserException, IOException {
        Map<String, String> command = new HashMap<>();
        command.put("command_type", "file");
        command.put("sub_command_type", "log");
        command.put("name", name);
        // fetch's result is cast to Boolean and unboxed, so a null result throws
        // NullPointerException.
        return (Boolean) connection.fetch(id, host, port, command, new DoneReplyParser());

    }
}
