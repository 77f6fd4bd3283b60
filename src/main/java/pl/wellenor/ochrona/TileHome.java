/*
 * Rebuilds the activity's screen as a tile home. install walks the current view tree in layout
 * order, finds the app's buttons by the lowercase start of their labels, and moves the protection
 * controls into a settings panel shown in a dialog. It then builds a new layout: a status strip, a
 * 3x2 tile grid, an update button and the relocated SOS bar. Most tiles forward taps to the
 * original buttons with performClick, so the app's existing handlers still run. While the new
 * layout is attached, a Handler polls the arm button's label once a second to refresh the status
 * strip.
 */
package pl.wellenor.ochrona;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Zastępuje widok aktywności interfejsem kafelkowym. Kafelki i belka SOS
 * uruchamiają istniejące przyciski aplikacji, a pozostałe kontrolki ochrony
 * trafiają do dialogu ustawień.
 */
public final class TileHome {

    /**
     * Packed ARGB colours with full alpha; BG also colours the status and navigation bars.
     */
    static final int BG = 0xFF002E35;    // ciemna baza
    static final int TILE = 0xFF00BAC6;  // spokojny cyjan
    static final int WHITE = 0xFFFFFFFF;

    /**
     * Multiplies by display density and rounds, e.g. 12 dp at density 2.75 gives 33 px.
     */
    static int dp(Activity a, float v) { return Math.round(v * a.getResources().getDisplayMetrics().density); }
    /**
     * A view can have only one parent, and adding a view that still has one throws
     * IllegalStateException; views without a ViewGroup parent are left as they are.
     */
    static void detach(View v) { if (v.getParent() instanceof ViewGroup) ((ViewGroup)v.getParent()).removeView(v); }

    static GradientDrawable shape(Activity a, int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color); d.setCornerRadius(dp(a, radius)); return d;
    }

    static TextView label(Activity a, String text, int sp) {
        TextView t = new TextView(a);
        t.setText(text); t.setTextColor(WHITE); t.setTextSize(sp);
        t.setGravity(Gravity.CENTER); t.setIncludeFontPadding(false); return t;
    }

    /**
     * Pre-order depth-first walk that includes the root itself, so a parent precedes its children
     * and list order follows layout order; install relies on that order to move everything from
     * the arm button onward.
     */
    static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup)v;
            for (int i=0; i<g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /**
     * Only the button text is lowercased, with Locale.ROOT, so every prefix passed here must
     * already be lowercase. The first match in tree order wins, and a missing label throws, so
     * install fails at once when a label changes.
     */
    static Button find(List<View> views, String firstWords) {
        for (View v: views) if (v instanceof Button) {
            Button b = (Button)v; String s = b.getText().toString().toLowerCase(Locale.ROOT);
            if (s.startsWith(firstWords)) return b;
        }
        throw new IllegalStateException("Missing control: " + firstWords);
    }

    /**
     * The same settings panel is reused on every open, so it is first detached from the previous
     * dialog's ScrollView; the close button has a null listener and only dismisses.
     */
    static void dialog(Activity a, String title, View content) {
        detach(content);
        ScrollView s = new ScrollView(a); s.setFillViewport(true); s.addView(content);
        new AlertDialog.Builder(a).setTitle(title).setView(s).setPositiveButton("Zamknij", null).show();
    }

    /**
     * Searches android.R.id.content, so the activity's layout must already be set; runs on the
     * thread whose Looper the status Handler uses.
     */
    public static void install(final Activity a) {
        ViewGroup root = a.findViewById(android.R.id.content);
        List<View> c = new ArrayList<>(); collect(root, c);
        Button arm = find(c, "włącz ochron");
        Button points = find(c, "punkty terenowe");
        Button homeSos = find(c, "dodaj du");
        Button senderData = find(c, "moje dane");
        Button numbers = find(c, "ustawienia sos");
        Button findBase = find(c, "zdalne odnalezienie");
        Button disarm = find(c, "wyłącz alarm");
        // The result is discarded; the call only requires this button to exist, otherwise install
        // throws.
        find(c, "konfiguracja serwisu");
        Button sosBar = find(c, "sos\nprzytrzymaj");

        // Dialog ustawień ochrony dostaje oryginalne kontrolki od przycisku
        // włączania ochrony, poza tymi, które obsługują kafelki i belka SOS.
        LinearLayout settings = new LinearLayout(a); settings.setOrientation(LinearLayout.VERTICAL);
        settings.setPadding(dp(a,12), dp(a,8), dp(a,12), dp(a,8));
        // Becomes true at the arm button and stays true, so the arm button and every TextView
        // after it in tree order is moved. Views before it are not carried over.
        boolean moving = false;
        for (View v: c) {
            if (v == arm) moving = true;
            // Buttons are TextViews and pass this filter; containers are skipped, but their
            // TextView children are still visited because collect flattened the tree. Buttons
            // reused by tiles or the SOS bar stay out of the panel.
            if (!moving || !(v instanceof TextView) || v == points || v == homeSos || v == senderData || v == numbers || v == findBase || v == disarm || v == sosBar) continue;
            // Buttons get a fixed 56 dp row, while plain text wraps its content.
            detach(v); settings.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, v instanceof Button ? dp(a,56) : ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        LinearLayout home = new LinearLayout(a); home.setOrientation(LinearLayout.VERTICAL);
        home.setPadding(dp(a,10), dp(a,5), dp(a,10), dp(a,7));
        home.setBackgroundColor(BG); a.getWindow().setStatusBarColor(BG); a.getWindow().setNavigationBarColor(BG);

        TextView brand = label(a, "WelleNor", 24); brand.setTypeface(null, Typeface.BOLD);
        home.addView(brand, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a,29)));
        home.addView(label(a, "Ochrona i SOS", 13), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a,19)));
        TextView summary = label(a, "Ochrona — sprawdzanie statusu", 12);
        summary.setBackground(shape(a, 0xFF07515A, 9));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a,28)); sp.setMargins(0,dp(a,4),0,dp(a,5));
        // The status strip opens the same settings dialog as the sixth tile.
        home.addView(summary, sp); summary.setOnClickListener(v -> dialog(a, "Ustawienia ochrony", settings));

        // Przewijana siatka kafelków zajmuje wolne miejsce, a belka SOS
        // pozostaje zawsze widoczna pod nią.
        ScrollView contentView = new ScrollView(a); contentView.setFillViewport(true); contentView.setVerticalScrollBarEnabled(false);
        // Zero height with weight 1 gives the scroll area all height left between the header and
        // the two bottom buttons.
        home.addView(contentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout grid = new LinearLayout(a); grid.setOrientation(LinearLayout.VERTICAL);
        contentView.addView(grid, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Tile[] gridTiles = new Tile[6];

        String[] names = {"Punkty terenowe", "SOS na pulpit", "Ustawienia SOS", "Ustawienia odnajdź bazę", "Wyłącz alarm", "Ustawienia ochrony"};
        Button[] targets = {points, homeSos, senderData, numbers};
        // Each row has zero height and weight 1, so the three rows split the grid's height
        // equally.
        for (int row=0; row<3; row++) {
            LinearLayout line = new LinearLayout(a); line.setOrientation(LinearLayout.HORIZONTAL);
            grid.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            for (int col=0; col<2; col++) {
                // Index runs 0 to 5 left to right, top to bottom; e.g. row 1, column 1 gives 3,
                // the find-base tile drawn with Symbol kind 3.
                int index = row*2+col; Tile tile = new Tile(a, names[index], index); gridTiles[index] = tile;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                // Adds 4 dp on each inner side, giving an 8 dp gap between columns and none at the
                // outer edges.
                lp.setMargins(col==0?0:dp(a,4), dp(a,3), col==0?dp(a,4):0, dp(a,3));
                line.addView(tile, lp);
                // Only indexes 0 and 1 read targets, so they reach the points and desktop-SOS
                // buttons. Index 2 asks which SOS setting to open: item 0 is sender data, anything
                // else the numbers.
                if (index < 2) tile.setOnClickListener(v -> targets[index].performClick());
                else if (index == 2) tile.setOnClickListener(v -> new AlertDialog.Builder(a).setTitle("Ustawienia SOS").setItems(new String[]{"Moje dane do SMS", "Numery SOS"}, (d,w) -> { if (w==0) senderData.performClick(); else numbers.performClick(); }).setNegativeButton("Wróć", null).show());
                else if (index == 3) tile.setOnClickListener(v -> FindBaseSettings.show(a));
                else if (index == 4) { tile.setBackground(new RippleDrawable(ColorStateList.valueOf(0x55FFFFFF), shape(a,0xFFBD3345,12), null)); tile.setOnClickListener(v -> disarm.performClick()); }
                else tile.setOnClickListener(v -> dialog(a, "Ustawienia ochrony", settings));
            }
        }

        // Pod siatką: przycisk aktualizacji i przeniesiona belka SOS.
        Button updates = new Button(a); updates.setText("Pobierz aktualizację"); updates.setAllCaps(false); updates.setTextColor(WHITE);
        updates.setBackgroundTintList(null); updates.setBackground(shape(a, 0xFF0879B9, 10));
        LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a,44)); home.addView(updates, up);
        updates.setOnClickListener(v -> a.startActivity(new Intent(a, UpdateActivity.class)));
        // The original button object is kept, so any listeners the app attached to it stay in
        // effect; only its text and look change.
        detach(sosBar); sosBar.setAllCaps(false); sosBar.setText("SOS\nPrzytrzymaj 2 sekundy"); sosBar.setTextSize(19); sosBar.setTextColor(WHITE);
        // Minimum heights are cleared so the fixed 65 dp height is honoured, and the tint is
        // removed so the red shape shows its own colour.
        sosBar.setTypeface(null, Typeface.BOLD); sosBar.setPadding(0,0,0,0); sosBar.setMinHeight(0); sosBar.setMinimumHeight(0);
        sosBar.setBackgroundTintList(null); sosBar.setBackground(shape(a, 0xFFED1934, 12));
        LinearLayout.LayoutParams sp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a,65)); sp2.setMargins(0,dp(a,6),0,0); home.addView(sosBar, sp2);

        // Replaces the old tree; moved views were already detached, so they survive in their new
        // parents.
        a.setContentView(home);
        // Siatka wypełnia widoczną wysokość przewijanego obszaru, co najmniej 246 dp.
        contentView.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,orr,ob) -> {
            // b - t is the scroll area's new height. A 300 dp area gives a 300 dp grid; a 200 dp
            // area gives 246 dp, so the grid then scrolls. The equality check stops requestLayout
            // from retriggering this listener endlessly.
            int visibleGrid = Math.max(b-t, dp(a,246));
            if (grid.getLayoutParams().height != visibleGrid) { grid.getLayoutParams().height = visibleGrid; grid.requestLayout(); }
        });
        // new Handler() binds to the calling thread's Looper, so ticks run on that thread.
        final Handler h = new Handler();
        final Runnable tick = new Runnable() {
            @Override public void run() {
                // Odświeżanie kończy się, gdy widok zostanie odłączony od okna.
                if (!home.isAttachedToWindow()) return;
                // Protection is treated as on when the arm button's label starts with "wyłącz".
                boolean armed = arm.getText().toString().toLowerCase(Locale.ROOT).startsWith("wyłącz");
                summary.setText(armed ? "●  Ochrona włączona" : "○  Ochrona wyłączona");
                summary.setTextColor(armed ? 0xFF65F1B1 : WHITE);
                // Reposting itself makes a one-second loop; the detach listener's removeCallbacks
                // ends it.
                h.postDelayed(this, 1000);
            }
        };
        home.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { h.post(tick); }
            @Override public void onViewDetachedFromWindow(View v) { h.removeCallbacks(tick); }
        });
        // If home is already attached at this point, no attach event will arrive, so the first
        // tick is posted directly.
        if (home.isAttachedToWindow()) h.post(tick);
    }

    /**
     * Vertical tile with an icon above a bold label; kind picks the Symbol drawn in the icon.
     */
    static final class Tile extends LinearLayout {
        final Activity a; final ImageView icon; final TextView text;
        Tile(Activity act, String name, int kind) {
            super(act); a = act; setOrientation(LinearLayout.VERTICAL); setGravity(Gravity.CENTER);
            setPadding(dp(a,4),dp(a,4),dp(a,4),dp(a,4));
            setBackground(new RippleDrawable(ColorStateList.valueOf(0x55FFFFFF), shape(a,TILE,12), null));
            setClickable(true); setFocusable(true); setContentDescription(name);
            icon = new ImageView(a); icon.setImageDrawable(new Symbol(kind));
            icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(icon, new LayoutParams(dp(a,42), dp(a,42)));
            text = label(a, name, 14); text.setTypeface(null, Typeface.BOLD); text.setMaxLines(2);
            // The label shrinks from 15 to 10 sp in 1 sp steps to fit its fixed 32 dp height and
            // at most two lines.
            text.setAutoSizeTextTypeUniformWithConfiguration(10, 15, 1, TypedValue.COMPLEX_UNIT_SP);
            LinearLayout.LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a,32)); lp.topMargin = dp(a,2); addView(text, lp);
        }
        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w,h,ow,oh);
            // Ikona skaluje się z wysokością kafelka w granicach 28–60 dp.
            int size = Math.max(dp(a,28), Math.min(dp(a,60), h - dp(a,44)));
            icon.getLayoutParams().width = size; icon.getLayoutParams().height = size; icon.requestLayout();
        }
    }

    // Ikony rysowane wektorowo w siatce 64x64 i skalowane do granic drawable.
    static final class Symbol extends Drawable {
        final int kind; final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Symbol(int kind) { this.kind = kind; p.setColor(WHITE); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(3); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND); }
        /**
         * Draws one open polyline through x,y pairs; the array needs an even length of at least
         * two.
         */
        void path(Canvas c, float... xy) { Path d = new Path(); d.moveTo(xy[0], xy[1]); for (int i=2; i<xy.length; i+=2) d.lineTo(xy[i], xy[i+1]); c.drawPath(d, p); }
        @Override public void draw(Canvas c) {
            // Translate then scale, so 64-unit coordinates fill the bounds; the 3-unit stroke
            // scales with them, e.g. 3 * 42/64 ≈ 2 px for a 42 px icon.
            c.save(); c.translate(getBounds().left, getBounds().top); c.scale(getBounds().width()/64f, getBounds().height()/64f);
            switch(kind) {
                case 0: Path pin = new Path(); pin.moveTo(32,52); pin.cubicTo(22,39,14,30,14,22); pin.cubicTo(14,0,50,0,50,22); pin.cubicTo(50,30,42,39,32,52); c.drawPath(pin,p); c.drawCircle(32,22,7,p); path(c,19,45,10,58,54,58,45,45); break;
                // The shared paint switches to FILL for the text and back to STROKE, so later
                // draws with this Symbol still stroke.
                case 1: path(c,5,28,32,6,59,28); path(c,12,25,12,57,52,57,52,25); p.setStyle(Paint.Style.FILL); p.setTypeface(Typeface.DEFAULT_BOLD); p.setTextSize(16); c.drawText("SOS",16,44,p); p.setStyle(Paint.Style.STROKE); break;
                case 2: c.drawRoundRect(5,12,59,52,5,5,p); c.drawCircle(20,26,6,p); c.drawArc(11,35,29,49,180,180,false,p); path(c,36,24,51,24); path(c,36,33,51,33); path(c,36,42,46,42); break;
                case 3: path(c,15,8,7,17,9,29,19,44,35,55,46,56,56,48,43,36,35,43,23,31,21,24,27,19,15,8); c.drawCircle(47,17,9,p); path(c,47,3,47,7); path(c,47,27,47,31); path(c,33,17,37,17); path(c,57,17,61,17); break;
                case 4: c.drawRoundRect(11,25,36,59,5,5,p); path(c,18,25,18,5); path(c,19,37,28,37); path(c,19,44,28,44); c.drawCircle(24,52,2,p); c.drawArc(27,15,53,49,-60,120,false,p); c.drawArc(24,7,64,57,-60,120,false,p); break;
                // Eight ticks, each rotated a further 45° around the circle centre at 32,29; save
                // and restore keep the rotations from stacking.
                case 5: path(c,32,5,55,15,53,36,45,49,32,59,19,49,11,36,9,15,32,5); c.drawCircle(32,29,10,p); c.drawCircle(32,29,4,p); for(int i=0;i<8;i++){c.save(); c.rotate(i*45,32,29); path(c,32,15,32,19); c.restore();} break;
            }
            c.restore();
        }
        /**
         * Reported as translucent because only strokes are drawn and the rest of the bounds stays
         * transparent.
         */
        @Override public void setAlpha(int alpha) { p.setAlpha(alpha); } @Override public void setColorFilter(ColorFilter cf) { p.setColorFilter(cf); } @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
