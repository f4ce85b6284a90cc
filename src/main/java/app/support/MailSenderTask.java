/*
 * Posts a text message to a mail endpoint on a background thread and picks the endpoint by profile
 * name. The message is written as the UTF-8 request body, and the outcome is only logged;
 * doInBackground returns null on every path, so callers get no result back.
 */
package app.support;

import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class MailSenderTask extends AsyncTask
{
    private String profile;
    private String message;


    public MailSenderTask(String message, String profile)
    {
        this.message = message;
        this.profile = profile;
    }


    @Override
    protected Object doInBackground(Object[] objects)
    {
        try
        {
            URL url;

            // Only the exact profile poll uses the poll endpoint; any other value goes to the
            // error endpoint.
            if (profile.equals("poll"))
            {
                url = new URL("https://mail.example/api/sendmail?profile=poll&key=API_KEY_PLACEHOLDER");
            }
            else
            {
                url = new URL("https://mail.example/api/sendmail?profile=error&key=API_KEY_PLACEHOLDER");
            }

            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            // Both the read and connect timeouts are 15 seconds.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = new BufferedOutputStream(conn.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(message);
            writer.flush();
            // The writer is closed before getResponseCode, so the body is complete when the
            // request is sent.
            writer.close();
            os.close();

            // Any status other than 200, including other 2xx codes, is logged as an error.
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                Utils.log("Data sent successfully");
            }
            else
            {
                Utils.log("Error while sending data");
            }
            conn.disconnect();
        }
        catch (Exception ex)
        {
            // Any failure, including a null profile or message, is logged rather than thrown.
            Utils.logError(ex);
        }

        return null;
    }
}
