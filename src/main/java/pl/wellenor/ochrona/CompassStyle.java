/*
 * Replaces a compass host's contents with a drawn dial: every child except the needle is removed,
 * the host gets the Face drawable as background and the needle is tinted red. Face draws in a
 * 300-unit space centred on its bounds and scaled by the shorter side, so the dial stays round and
 * keeps its proportions at any size.
 */
package pl.wellenor.ochrona;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

public final class CompassStyle {
    public static void install(FrameLayout host, ImageView needle){
        // Going from the last child down keeps the remaining indices valid while views are
        // removed.
        for(int i=host.getChildCount()-1;i>=0;i--) if(host.getChildAt(i)!=needle) host.removeViewAt(i);
        host.setBackground(new Face());
        needle.setColorFilter(0xFFD83D48);
    }
    static final class Face extends Drawable {
        final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        @Override public void draw(Canvas c){
            c.save(); c.translate(getBounds().exactCenterX(),getBounds().exactCenterY());
            // For 600 by 400 bounds, s is 400/300 ≈ 1.33, so the radius-148 disc becomes about 197
            // px and fits the 200 px half-height.
            float s=Math.min(getBounds().width(),getBounds().height())/300f; c.scale(s,s);
            // Tarcza: tło z zarysem lądów, podziałka stopni i kierunki świata.
            p.setStyle(Paint.Style.FILL); p.setColor(0xFFF4F7FA); c.drawCircle(0,0,148,p);
            p.setColor(0xFFDCE4E8);
            land(c,-98,-38,-78,-58,-53,-54,-38,-33,-53,-18,-61,3,-80,-7);
            land(c,-57,4,-34,10,-25,30,-40,63,-50,78,-53,43,-67,20);
            land(c,-9,-37,10,-48,40,-42,64,-55,98,-31,83,-13,55,-8,35,7,19,-12,1,-15);
            land(c,-8,-16,17,-17,31,3,20,36,5,48,-6,25,-18,4);
            land(c,61,39,84,30,99,47,86,61,63,57);
            p.setStrokeWidth(1f); p.setColor(0xFFC6D3D9); p.setStyle(Paint.Style.STROKE); c.drawCircle(0,0,104,p);
            // Ticks every 2°, from radius 128 inward; multiples of 10 run to 116 and are thicker,
            // and the 0° tick at the top is red since canvas rotation is clockwise.
            for(int d=0;d<360;d+=2){
                c.save(); c.rotate(d); p.setColor(d==0?0xFFCF3343:0xFF354E5B);
                p.setStrokeWidth(d%10==0?1.5f:.7f); c.drawLine(0,-128,0,d%10==0?-116:-122,p); c.restore();
            }
            p.setStyle(Paint.Style.FILL); p.setTextAlign(Paint.Align.CENTER);
            // Numbers every 20°, skipping multiples of 90 where the letters go; sine for x and
            // negated cosine for y put 0° at the top and run clockwise, so 20° lands near (47,
            // -126) after the +3 baseline shift.
            for(int d=0;d<360;d+=20) if(d%90!=0){
                double a=Math.toRadians(d); String t=Integer.toString(d); p.setColor(0xFF536B78); p.setTypeface(Typeface.DEFAULT); p.setTextSize(9);
                c.drawText(t,(float)(Math.sin(a)*137),(float)(Math.cos(a)*-137)+3,p);
            }
            String[] card={"N","E","S","W"};
            for(int i=0;i<4;i++){
                // N, E, S and W use the same placement at 0°, 90°, 180° and 270°, bold and larger,
                // with N in red.
                double a=Math.toRadians(i*90); p.setTypeface(Typeface.DEFAULT_BOLD); p.setTextSize(17);
                p.setColor(i==0?0xFFCF3343:0xFF203E4F);
                c.drawText(card[i],(float)(Math.sin(a)*137),(float)(Math.cos(a)*-137)+6,p);
            }
            p.setColor(0xFF66838F); c.drawCircle(0,0,5,p); c.restore();
        }
        /**
         * Takes flat x,y pairs, joins them with straight lines, closes the path and fills it with
         * the current paint colour; it expects an even count of at least two values.
         */
        void land(Canvas c,float...v){Path q=new Path();q.moveTo(v[0],v[1]);for(int i=2;i<v.length;i+=2)q.lineTo(v[i],v[i+1]);q.close();c.drawPath(q,p);}
        @Override public void setAlpha(int a){p.setAlpha(a);}
        @Override public void setColorFilter(ColorFilter f){p.setColorFilter(f);}
        /**
         * Reported as translucent because the disc leaves the corners of its bounds transparent.
         */
        @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
    }
}
