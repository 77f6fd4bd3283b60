/*
 * Sends JSON reports over HTTPS to a configured server and drains the pending report queue. post
 * validates the base address with url, writes the body, requires HTTP 200, and parses a response
 * of at most about 16 KB. The static active field holds the connection in progress, so cancel can
 * disconnect it from another thread. flush posts up to ten queued reports within 40 s,
 * acknowledging each by event id. Before every send, Policy.mayReport rechecks the generation read
 * at the start of flush.
 */
package pl.wellenor.ochrona;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Net{
  private static volatile HttpsURLConnection active;

  static void cancel(){HttpsURLConnection connection=active;if(connection!=null)connection.disconnect();}

  static String url(String raw)throws Exception{
    URI u=new URI(raw.trim());
    if(!"https".equals(u.getScheme())||u.getHost()==null||u.getUserInfo()!=null||u.getQuery()!=null||u.getFragment()!=null)throw new Exception("Wpisz adres HTTPS, bez parametrów.");
    return raw.trim().replaceAll("/+$","");
  }

  static JSONObject post(String base,String path,String token,JSONObject body,Context c,String g)throws Exception{
    HttpsURLConnection k=(HttpsURLConnection)new URL(url(base)+path).openConnection();
    // Redirects are not followed, so a 3xx response fails the 200 check.
    k.setConnectTimeout(12000);k.setReadTimeout(12000);k.setInstanceFollowRedirects(false);
    k.setRequestMethod("POST");k.setDoOutput(true);k.setRequestProperty("Content-Type","application/json");
    if(!token.isEmpty())k.setRequestProperty("Authorization","Bearer "+token);
    byte[]data=body.toString().getBytes("UTF-8");k.setFixedLengthStreamingMode(data.length);
    // The policy check and the publishing of active happen under the State class lock; a null g
    // skips the check.
    synchronized(State.class){if(g!=null&&!Policy.mayReport(State.enabled(c),State.s(c,"generation"),g))throw new IOException("Ochrona wyłączona");active=k;}
    try{
      try(OutputStream o=k.getOutputStream()){o.write(data);}int r=k.getResponseCode();if(r!=200)throw new IOException("Serwer HTTP "+r);
      try(InputStream i=k.getInputStream();ByteArrayOutputStream b=new ByteArrayOutputStream()){
        // The limit is checked after each write, so a body over 16384 bytes throws.
        byte[]x=new byte[2048];int n;while((n=i.read(x))!=-1){b.write(x,0,n);if(b.size()>16384)throw new IOException("Za duża odpowiedź");}
        return new JSONObject(b.toString("UTF-8"));
      }
    }finally{k.disconnect();if(active==k)active=null;}
  }

  static void flush(Context c){String g=State.s(c,"generation");State.attempt(c,"Trwa wysyłanie…");try{JSONArray q=State.queue(c);if(q.length()==0){State.attempt(c,"Brak oczekujących danych.");return;}
    long deadline=System.currentTimeMillis()+40000;for(int i=0;i<Math.min(10,q.length())&&System.currentTimeMillis()<deadline;i++){
      // The loop works on the snapshot read at the start, and the catch sits outside the loop, so
      // the first failure stops the run and the remaining items wait for the next flush.
      if(!Policy.mayReport(State.enabled(c),State.s(c,"generation"),g))return;JSONObject o=q.getJSONObject(i);post(State.s(c,"url"),"/api/report",State.s(c,"token"),o,c,g);State.ack(c,o.getString("event_id"),g);
      State.p(c).edit().putLong("lastUpload",System.currentTimeMillis()).apply();
      State.status(c,"Połączono z serwerem.");State.attempt(c,"Wysłano poprawnie.");
    }
  }catch(Exception e){if(State.enabled(c)){String m=e.getMessage()==null?"błąd połączenia":e.getMessage();State.status(c,"Nie wysłano do serwera: "+m+".");State.attempt(c,"Nieudana: "+m+". Ponowienie po odzyskaniu internetu lub przy następnym pomiarze.");}}}
}
