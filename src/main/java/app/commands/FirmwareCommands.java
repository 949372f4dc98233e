/*
 * Starts a firmware update on a device by uploading a file together with a system/firmware_update
 * command that carries the password. Upload progress from NetworkUtil is relayed to the caller's
 * FirmwareProgressListener. The reply is read with DoneReplyParser, and upload's boolean result is
 * returned as is.
 */
package app.commands;

import app.log.NetworkUtil;
import app.xml.DoneReplyParser;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class FirmwareCommands {

    public interface FirmwareProgressListener {
        void onProgress(long progressValue);
    }

    public boolean updateFirmware(NetworkUtil connection, String id, String host, String port, String password, File file, final FirmwareProgressListener progress) throws IOException, XmlPullParserException {
        Map<String, String> command = new HashMap<>();
        command.put("command_type", "system");
        command.put("sub_command_type", "firmware_update");
        command.put("password", password);
        // progress is called without a null check, so callers must pass a listener.
        return connection.upload(id, host, port, command, file, new DoneReplyParser(), new NetworkUtil.ProgressListener() {
            @Override
            public void onProgress(long progressValue) {
                progress.onProgress(progressValue);
            }
        });
    }
}
