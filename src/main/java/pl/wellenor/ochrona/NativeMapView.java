/*
 * Draws a pannable, zoomable map from OpenStreetMap raster tiles. It marks a fixed target point
 * and, once setCurrent supplies a GPS fix, the device position joined to the target by a red line.
 * onDraw turns the view centre into Web Mercator world pixels, finds the 256 px tiles that cover
 * the view, draws cached bitmaps and queues the missing ones on a four-thread pool, and each
 * finished download posts a redraw. The bitmap cache and the in-flight key set are concurrent
 * collections shared by the UI thread and the pool. Touch drags move the centre, and detaching the
 * view shuts the pool down.
 */
package pl.wellenor.ochrona;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NativeMapView extends View {
  private static final int TILE = 256;
  private final double targetLat, targetLon;
  private double centerLat, centerLon;
  /**
   * Written by setCurrent and read by onDraw and updateStatus, so these are volatile; hasCurrent
   * stays false until the first fix.
   */
  private volatile double currentLat, currentLon;
  private volatile float accuracy;
  private volatile boolean hasCurrent;
  private volatile int zoom = 17;
  private TextView status;
  private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
  /**
   * Keys have the form "s<zoom>/<wrapped x>/<y>", so the same tile at different zooms never
   * collides.
   */
  private final Map<String,Bitmap>tiles=new ConcurrentHashMap<>();
  /**
   * Holds keys whose download is in progress, so a tile that is redrawn many times while loading
   * is still fetched only once at a time.
   */
  private final Set<String>loading=ConcurrentHashMap.newKeySet();
  private final ExecutorService executor=Executors.newFixedThreadPool(4);
  private float touchX,touchY; private double dragStartWorldX,dragStartWorldY; private boolean dragging;
  public NativeMapView(Context context,double lat,double lon){super(context);targetLat=lat;targetLon=lon;centerLat=lat;centerLon=lon;setBackgroundColor(Color.rgb(205,219,225));}
  public void setStatusView(TextView text){status=text;updateStatus();}
  /**
   * Only the first fix recentres the view, halfway between target and device (target 52.0 with fix
   * 52.2 gives centre 52.1), so both markers are likely visible; later fixes keep the user's
   * panning.
   */
  public void setCurrent(double lat,double lon,float gpsAccuracy){currentLat=lat;currentLon=lon;accuracy=gpsAccuracy;if(!hasCurrent){centerLat=(targetLat+lat)/2.0;centerLon=(targetLon+lon)/2.0;}hasCurrent=true;updateStatus();invalidate();}
  /**
   * Zoom is clamped to 2..19; updateStatus and invalidate still run when the limit is hit.
   */
  public void zoomIn(){if(zoom<19)zoom++;updateStatus();invalidate();}public void zoomOut(){if(zoom>2)zoom--;updateStatus();invalidate();}public int getZoomLevel(){return zoom;}
  /**
   * With no fix yet, only the zoom and a waiting message are shown; otherwise the distance in
   * metres comes from Location.distanceBetween.
   */
  private void updateStatus(){if(status==null)return;if(!hasCurrent){status.setText("Mapa standardowa  Z"+zoom+" — oczekiwanie na GPS");return;}float[]x=new float[1];Location.distanceBetween(currentLat,currentLon,targetLat,targetLon,x);
    // Below 1000 m the value is rounded to metres, else it is shown as km with two decimals
    // (1234.5 gives "1.23 km"); 999.6 passes the test and rounds to "1000 m".
    String d=x[0]<1000?Math.round(x[0])+" m":String.format(Locale.US,"%.2f km",x[0]/1000);status.setText("Z"+zoom+"   Odległość: "+d+"   GPS ±"+Math.round(accuracy)+" m");}
  // Web Mercator world pixel coordinates (256 px tiles)
  private static double wx(double lon,int z){return (lon+180.0)/360.0*TILE*Math.pow(2.0,z);}
  /**
   * Latitude is clamped to about ±85.05°, the Mercator limit where the world map is square; at
   * latitude 0, s is 0 and y is half the world height.
   */
  private static double wy(double lat,int z){double s=Math.sin(Math.toRadians(Math.max(-85.05112878,Math.min(85.05112878,lat))));
    return(0.5-Math.log((1+s)/(1-s))/(4.0*Math.PI))*TILE*Math.pow(2.0,z);}
  /**
   * Inverse of wx, used by dragging to turn a world pixel back into a longitude.
   */
  private static double lonFromX(double x,int z){return x/(TILE*Math.pow(2.0,z))*360.0-180.0;}
  /**
   * Inverse of wy via atan(sinh(n)); y at half the world height gives latitude 0.
   */
  private static double latFromY(double y,int z){double n=Math.PI-2.0*Math.PI*y/(TILE*Math.pow(2.0,z));return Math.toDegrees(Math.atan(Math.sinh(n)));}
  @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);int w=getWidth(),h=getHeight();if(w<=0||h<=0)return;
    // left/top are the world pixel at the view's top-left corner; the tile range gets one extra
    // tile on each side, and n = 2^zoom tiles per axis.
    double cx=wx(centerLon,zoom),cy=wy(centerLat,zoom),left=cx-w/2.0,top=cy-h/2.0;int x0=(int)Math.floor(left/TILE)-1,x1=(int)Math.floor((left+w)/TILE)+1,y0=(int)Math.floor(top/TILE)-1,y1=(int)Math.floor((top+h)/TILE)+1,n=1<<zoom;
    paint.setColor(Color.rgb(205,219,225));canvas.drawRect(0,0,w,h,paint);
    // Rows outside 0..n-1 are skipped, but columns wrap with ((x%n)+n)%n (x=-1, n=4 gives 3), so
    // the map repeats sideways; the screen position still uses the unwrapped x.
    for(int y=y0;y<=y1;y++){if(y<0||y>=n)continue;for(int x=x0;x<=x1;x++){int ix=((x%n)+n)%n;String key="s"+zoom+"/"+ix+"/"+y;int sx=(int)Math.round(x*TILE-left),sy=(int)Math.round(y*TILE-top);
      // A missing tile is drawn as a grey outline and requested; the style is reset to FILL
      // because the shared paint is reused below.
      Bitmap bm=tiles.get(key);if(bm!=null)canvas.drawBitmap(bm,null,new Rect(sx,sy,sx+TILE,sy+TILE),paint);else{paint.setStyle(Paint.Style.STROKE);paint.setColor(Color.rgb(175,190,198));canvas.drawRect(sx,sy,sx+TILE,sy+TILE,paint);paint.setStyle(Paint.Style.FILL);
      requestTile(key,zoom,ix,y);}}}
    // Screen position = world pixel minus centre world pixel plus half the view size.
    float tx=(float)(wx(targetLon,zoom)-cx+w/2.0),ty=(float)(wy(targetLat,zoom)-cy+h/2.0);
    // The device dot is drawn after the line, so it sits on top of it.
    if(hasCurrent){float pxC=(float)(wx(currentLon,zoom)-cx+w/2.0),pyC=(float)(wy(currentLat,zoom)-cy+h/2.0);paint.setColor(Color.rgb(210,25,25));paint.setStrokeWidth(5);canvas.drawLine(pxC,pyC,tx,ty,paint);paint.setColor(Color.rgb(0,112,230));canvas.drawCircle(pxC,pyC,11,paint);paint.setStyle(Paint.Style.STROKE);paint.setColor(Color.WHITE);paint.setStrokeWidth(4);canvas.drawCircle(pxC,pyC,11,paint);paint.setStyle(Paint.Style.FILL);}
    paint.setColor(Color.rgb(225,0,0));canvas.drawCircle(tx,ty,12,paint);paint.setStyle(Paint.Style.STROKE);paint.setColor(Color.WHITE);paint.setStrokeWidth(4);canvas.drawCircle(tx,ty,12,paint);paint.setStyle(Paint.Style.FILL);
  }
  /**
   * A failed fetch or a null decode leaves no cached bitmap, and finally drops the key, so the
   * next onDraw requests the tile again; postInvalidate is used because this runs off the UI
   * thread.
   */
  private void requestTile(String key,int z,int x,int y){if(!loading.add(key))return;executor.execute(new Runnable(){public void run(){HttpURLConnection c=null;InputStream is=null;try{URL u=new URL("https://tile.openstreetmap.org/"+z+"/"+x+"/"+y+".png");c=(HttpURLConnection)u.openConnection();c.setConnectTimeout(8000);c.setReadTimeout(10000);c.setRequestProperty("User-Agent","Vigilo-Ochrona-SOS/0.2.21 (vigilo-app.example)");c.setRequestProperty("Accept","image/png,image/*");is=c.getInputStream();Bitmap bm=BitmapFactory.decodeStream(is);if(bm!=null)tiles.put(key,bm);}catch(Exception ignored){}finally{try{if(is!=null)is.close();}catch(Exception ignored){}if(c!=null)c.disconnect();loading.remove(key);postInvalidate();}}});}
  /**
   * ACTION_DOWN stores the centre's world pixel; each move subtracts the finger offset from it, so
   * dragging 100 px right moves the centre 100 world px left and the map follows the finger.
   */
  @Override public boolean onTouchEvent(MotionEvent e){if(e.getAction()==MotionEvent.ACTION_DOWN){touchX=e.getX();touchY=e.getY();dragStartWorldX=wx(centerLon,zoom);dragStartWorldY=wy(centerLat,zoom);dragging=true;return true;}if(e.getAction()==MotionEvent.ACTION_MOVE&&dragging){double wx=dragStartWorldX-(e.getX()-touchX),wy=dragStartWorldY-(e.getY()-touchY);centerLon=lonFromX(wx,zoom);centerLat=latFromY(wy,zoom);invalidate();return true;}if(e.getAction()==MotionEvent.ACTION_UP||e.getAction()==MotionEvent.ACTION_CANCEL){dragging=false;return true;}return true;}
  @Override protected void onDetachedFromWindow(){super.onDetachedFromWindow();executor.shutdownNow();}
}
