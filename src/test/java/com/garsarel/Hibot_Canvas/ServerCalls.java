package com.garsarel.Hibot_Canvas;

import com.garsarel.Hibot_Canvas.Json.UserJson;
import com.garsarel.Hibot_Canvas.Json.UserPrinterJson;
import com.garsarel.Hibot_Canvas.Json.UserTestJson;
import com.garsarel.Hibot_Canvas.application.AppApplication;
import com.garsarel.Hibot_Canvas.util.FastJsonTools;

import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.CloudServer;

/** What a test asks the cloud server stand-in itself: as another phone, or to set up what the app finds there. */
public class ServerCalls {

    /** Posts the form (a query may stand in the path) and answers the body. */
    public static String post(CloudServer server, String path, String form) throws Exception {
        // The path is appended directly to the base URL, so callers pass it without a leading
        // slash.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        // Writing a body turns the request into a POST.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The form goes out unencoded, so its values must not contain '&', '=' or other
            // characters that need encoding.
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an HTTP error status instead of returning a body.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Logs in and leaves what LoginActivity leaves: the user and its printers in AppApplication. */
    public static void logIn(CloudServer server, String userName, String password) throws Exception {
        // The password is sent as given, so pass the form the server stores. The same body is
        // parsed twice: as the user, and for its printers list.
        String user = post(server, "user/login/", "userName=" + userName + "&password=" + password + "&device=Android&appName=CANVAS_AR");
        ((AppApplication) RuntimeEnvironment.getApplication()).setUserJson(FastJsonTools.createJsonBean(user, UserJson.class),
                FastJsonTools.createJsonToListBean(FastJsonTools.createJsonBean(user, UserTestJson.class).printers, UserPrinterJson.class));
    }
}
