/*
 * Draws a programme guide for a two-and-a-half-hour window around a movable centre time. It shows
 * half-hour tick labels along the top, one rounded card for each programme that overlaps the
 * window, and a marker at the current moment. set supplies the programme array or a fallback
 * message. onShift makes the view focusable and receives the new centre time whenever DPAD left or
 * right moves the window. Titles too wide for their card scroll as a marquee, kept moving by
 * delayed redraws.
 */
package ru.zennoto.iptv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.LongConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Programme timeline from one hour before to ninety minutes after the centre time; DPAD left/right shift it by half an hour. */
final class ProgrammeTimeline extends View {
    /**
     * One Paint is shared by all text, lines and cards, so every draw sets its own colour and size
     * before drawing.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Each item supplies start and stop in epoch milliseconds (compared with currentTimeMillis), a
     * title, and details.genres; an empty array shows the message instead.
     */
    private JSONArray entries = new JSONArray();
    private String empty="Загружаем расписание…";
    /**
     * offset is added to the wall clock to get the centre time; marqueeStart is the origin for
     * title scrolling.
     */
    private long offset, marqueeStart=SystemClock.uptimeMillis();
    private LongConsumer shift;
    /**
     * Set during onDraw when any title is wider than its card, so that further frames get
     * scheduled.
     */
    private boolean overflow;
    /**
     * Focus stays off until onShift registers a listener, so a timeline without one does not
     * capture DPAD keys.
     */
    ProgrammeTimeline(Context c){super(c);setFocusable(false);}
    /**
     * Restarting the marquee origin here gives each new showing the full 3 s pause before titles
     * scroll.
     */
    @Override public void onVisibilityAggregated(boolean isVisible){super.onVisibilityAggregated(isVisible);if(isVisible){marqueeStart=SystemClock.uptimeMillis();invalidate();}}
    void onShift(LongConsumer c){shift=c;setFocusable(true);}
    long centerTime(){return System.currentTimeMillis()+offset;}
    /**
     * Example: three LEFT presses give an offset of -5,400,000; the clamp to ±86,400,000 allows at
     * most 48 half-hour steps each way, and other keys fall through to View.
     */
    @Override public boolean onKeyDown(int k,KeyEvent e){if(k!=KeyEvent.KEYCODE_DPAD_LEFT&&k!=KeyEvent.KEYCODE_DPAD_RIGHT)return super.onKeyDown(k,e);offset+=k==KeyEvent.KEYCODE_DPAD_LEFT?-30*60_000L:30*60_000L;offset=Math.max(-86_400_000L,Math.min(86_400_000L,offset));if(shift!=null)shift.accept(centerTime());invalidate();return true;}
    void set(JSONArray items,String message){entries=items;empty=message;invalidate();}
    /**
     * Converts dp to pixels.
     */
    private float d(float v){return v*getResources().getDisplayMetrics().density;}
    private void label(Canvas c,String s,float x,float y,float size,int color){p.setColor(color);p.setTextSize(d(size));p.setTypeface(Typeface.DEFAULT);c.drawText(s,x,y,p);}
    @Override protected void onDraw(Canvas c){
        // Content is inset 18 dp on each side.
        super.onDraw(c);overflow=false;float w=getWidth(),h=getHeight();float x0=d(18),x1=w-d(18);long now=System.currentTimeMillis();
        c.clipRect(x0,0,x1,h);
        // A zero or negative width draws nothing; with no entries only the message is drawn.
        if(x1<=x0)return;if(entries.length()==0){label(c,empty,x0,d(45),16,0xFF506C7E);return;}
        // The window runs from one hour before the centre to ninety minutes after it, a span of
        // 9,000,000 ms; with visibleW of 900 px, 30 minutes is 180 px and offset 0 puts now at
        // x0+360.
        long s0=now+offset-3_600_000L,s1=now+offset+5_400_000L;float visibleW=x1-x0;
        SimpleDateFormat sdf=new SimpleDateFormat("HH:mm",Locale.getDefault());
        // The first tick rounds s0 up to a multiple of 1,800,000 ms since the epoch; each label is
        // clamped so it stays inside the padding.
        for(long t=(s0+1_799_999L)/1_800_000L*1_800_000L;t<=s1;t+=1_800_000L){float x=x0+(t-s0)*visibleW/(s1-s0);p.setColor(0xFF47606B);c.drawLine(x,d(23),x,d(29),p);label(c,sdf.format(new Date(t)),Math.max(x0,Math.min(x1-d(42),x-d(20))),d(17),12,0xFF506C7E);} 
        // Programmes wholly outside the window are skipped; a missing start or stop reads as 0.
        for(int i=0;i<entries.length();i++){JSONObject o=entries.optJSONObject(i);long start=o.optLong("start"),stop=o.optLong("stop");if(stop<=s0||start>=s1)continue;
            // Card edges are clamped to the window, so a programme that began before s0 starts at
            // x0.
            float left=x0+visibleW*Math.max(0,start-s0)/(s1-s0),right=x0+visibleW*Math.min(s1-s0,stop-s0)/(s1-s0);boolean live=start<=now&&stop>now;
            p.setColor(live?0xFFD2ECF8:0xFFE8F3F9);c.drawRoundRect(new RectF(left+1,d(34),right-1,h-d(8)),d(7),d(7),p);
            // Keeps the card's text inside its edges; restored after the genre label.
            c.save();c.clipRect(left+d(7),d(34),right-d(5),h-d(2));
            // Status comes from now (finished, live or upcoming), followed by the length in whole
            // minutes.
            label(c,(stop<=now?"Было":live?"Сейчас":"Далее")+" · "+(stop-start)/60_000+" мин",left+d(10),d(54),12,live?0xFF237DA8:0xFF506C7E);
            label(c,sdf.format(new Date(start))+" – "+sdf.format(new Date(stop)),left+d(10),d(75),13,0xFF15354B);
            p.setTextSize(d(16));p.setColor(0xFF15354B);String title=o.optString("title");float maxWidth=Math.max(d(1),right-left-d(20));float width=p.measureText(title);
            // The title holds still for 3 s, then moves 24 dp per second and wraps every width+48
            // dp. A second copy is drawn one loop further on so the gap closes. Example: at
            // density 2 with elapsed 5,000 ms, the shift is 2,000×48/1000 = 96 px.
            if(width>maxWidth){overflow=true;long elapsed=SystemClock.uptimeMillis()-marqueeStart;float loop=width+d(48);float pixels=elapsed<3_000L?0:((elapsed-3_000L)*d(24)/1000f)%loop;c.save();c.clipRect(left+d(10),d(80),right-d(10),d(119));c.drawText(title,left+d(10)-pixels,d(102),p);c.drawText(title,left+d(10)-pixels+loop,d(102),p);c.restore();}else c.drawText(title,left+d(10),d(102),p);
            // Uses the first genre, or fallback text when details or genres are absent or empty.
            JSONObject details=o.optJSONObject("details");JSONArray genres=details==null?null:details.optJSONArray("genres");String genre=genres==null||genres.length()==0?"Жанр не указан":genres.optString(0);
            label(c,genre,left+d(10),d(132),10,0xFF506C7E);c.restore();}
        // Runs only while a title overflows and the view is shown: it first waits out the rest of
        // the 3 s pause (at least 16 ms), then redraws every 33 ms.
        if(overflow&&isShown()){long elapsed=SystemClock.uptimeMillis()-marqueeStart;postInvalidateDelayed(elapsed<3_000L?Math.max(16,3_000L-elapsed):33L);}
        // Drawn last so it sits on top of the cards; it appears only while offset lies between -90
        // and +60 minutes.
        if(now>=s0&&now<=s1){float x=x0+visibleW*(now-s0)/(s1-s0);p.setColor(0xFF237DA8);p.setStrokeWidth(d(2));c.drawLine(x,d(27),x,h-d(5),p);c.drawCircle(x,d(28),d(4),p);}
    }
}
