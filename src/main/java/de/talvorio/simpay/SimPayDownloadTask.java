/*
 * Sends one JSON POST per given URL in the background and hands the reply to a listener. The
 * caller must set function, the Param fields and showWaitDialog before execute, because
 * onPreExecute and doInBackground read them. The body has the form {"fun": function, "params":
 * {...}}, and function decides which params are added. The response text is stored in the public
 * result field, then onSuccess is called without arguments, so the listener reads result itself.
 */
package de.talvorio.simpay;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

class SimPayDownloadTask extends AsyncTask<String, Void, String>
{
  private android.app.ProgressDialog myProgressDialog;
  private OnResponseListener responder;

  public String result;

  // Parameter:
  public String function = "";
  public String ParamUsername;
  public String ParamPass;
  public String ParamCode;
  public String ParamBonusPoints;
  public String ParamComment;
  public String ParamNewUsername;
  public String ParamNewPassword;
  public String ParamNewPIN;
  public String ParamPIN;
  public Boolean showWaitDialog = false;

  /**
   * Not cancelable, so the user cannot dismiss it while the request runs.
   */
  public class ProgressDialog extends android.app.ProgressDialog
  {
    public ProgressDialog(Context c, String localizedText)
    {
      super(c);
      setCancelable(false);
      setMessage(localizedText);
    }
  }

  public SimPayDownloadTask(android.app.ProgressDialog pd, OnResponseListener ir)
  {
    myProgressDialog = pd;
    responder = ir;
  }

  /**
   * Builds its own dialog from the text; the dialog is only shown when showWaitDialog is true.
   */
  public SimPayDownloadTask(Context c, String progressDialogText, OnResponseListener ir)
  {
    myProgressDialog = new ProgressDialog(c, progressDialogText);
    responder = ir;
  }

  public static interface OnResponseListener
  {
    void onSuccess();

    void onFailure(String error);
  }

  protected void onPreExecute()
  {
    // Only logs; the request still goes out with an empty fun value.
    if (function.equals("") && ActivityStart.DebugMode)
    {
      Log.v("ERROR", "function nicht gesetzt in SimPayDownloadTask Objekt");
    }

    if (showWaitDialog)
      myProgressDialog.show();
  }

  @Override
  protected String doInBackground(String... urls)
  {
    // Shared across loop iterations, so with several URLs the replies are appended into one string
    // with no separator.
    String response = "";

    // HTTP Post Objekt bauen
    for (String url : urls)
    {
      DefaultHttpClient client = new DefaultHttpClient();
      client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
      HttpPost httpPost = new HttpPost(url);

      JSONObject json = new JSONObject();
      JSONObject jsondata = new JSONObject();
      try
      {
        jsondata.put("user", ParamUsername);

        // For login, ParamPass is sent as password; for every other function, the same field is
        // sent as passhash.
        if (function.equals("login"))
        {
          jsondata.put("password", ParamPass);
        }
        else
        {
          jsondata.put("passhash", ParamPass);
        }

        if (function.equals("setUsername"))
        {
          jsondata.put("PIN", ParamPIN);
          jsondata.put("username", ParamNewUsername);
        }

        if (function.equals("setPassword"))
        {
          jsondata.put("PIN", ParamPIN);
          jsondata.put("password", ParamNewPassword);
        }

        if (function.equals("setPIN"))
        {
          jsondata.put("PIN", ParamPIN);
          jsondata.put("newPIN", ParamNewPIN);
        }

        if (function.equals("receiveQRCode"))
        {
          jsondata.put("code", ParamCode);
          jsondata.put("comment", ParamComment);
          // A null or non-numeric ParamBonusPoints throws NumberFormatException here. The catch
          // below absorbs it, so no request is sent for that URL.
          jsondata.put("bonus", Integer.valueOf(ParamBonusPoints));
        }

        if (function.equals("openTransaction"))
        {
          jsondata.put("code", ParamCode);
        }

        json.put("fun", function);
        json.put("params", jsondata);

        StringEntity se = new StringEntity(json.toString(), "UTF-8");

        if (ActivityStart.DebugMode)
        {
          Log.v("DEBUG", "MEIN REQ (" + this.function + ")");
        }

        se.setContentType(new BasicHeader("Content-Type", "application/json"));
        httpPost.setEntity(se);

        // execute HTTP post request
        HttpResponse res = client.execute(httpPost);

        InputStream content = res.getEntity().getContent();

        BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
        String s = "";
        // readLine drops line breaks, so a multi-line body arrives joined into one line.
        while ((s = buffer.readLine()) != null)
        {
          response += s;
        }
      }
      catch (Exception e)
      {
        // The error is only logged in debug mode. The loop moves on to the next URL, and whatever
        // was read before the error stays in response.
        if (ActivityStart.DebugMode)
        {
          Log.v("ERROR", String.valueOf(e.getMessage()));
        }
      }
    }

    result = response;

    return response;
  }

  @Override
  protected void onPostExecute(String result)
  {
    if (ActivityStart.DebugMode)
    {
      Log.v("JSON", "RESULT WAS (" + this.function + "): " + result);
    }

    if (showWaitDialog)
      myProgressDialog.dismiss();

    // Called whatever happened in doInBackground, so a failed request also arrives here, with
    // result empty or holding only what was read.
    responder.onSuccess();
  }
}
