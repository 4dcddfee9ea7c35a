/*
 * Draws an animated field of digit bubbles behind the layout's children. onSizeChanged scatters a
 * particle array over the view. While the effect is enabled, dispatchDraw draws each particle as a
 * circle with its digit, advances it by elapsed time and requests the next frame, then draws the
 * children on top. The static GridWidgetService.premium picks night or day colors and, at
 * construction, the particle count.
 */
package com.meltara.dialerwidget;

import app.dialer.widget.DialerUtils;
import helpers.Particle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

public class EffectsLinearLayout extends LinearLayout {
    public final Paint paint;
    public final int dipScale;
    public int viewWidth = 0;
    public int viewHeight = 0;
    public Particle[] particles = null;
    public long lastFrameTime = 0;
    public boolean effectEnabled = false;
    public boolean nightMode = false;
    
    public EffectsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // One scale-independent pixel rounded to whole pixels, so font scaling also changes
        // particle sizes.
        dipScale = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, context.getResources().getDisplayMetrics()));
        paint = new Paint();
        nightMode = GridWidgetService.premium;
    }

    /**
     * Alpha falls between 30 and 100. With dark false, all channels share one value, giving a
     * gray; with dark true, each channel is drawn separately.
     */
    public static int randomAlphaColor(boolean dark){
        int alpha = randomInt(70) + 30;
        int red;
        int green;
        int blue;
        if(!dark){
            red = green = blue = randomInt(255);
        }else{
            red = randomInt(255);
            green = randomInt(255);
            blue = randomInt(255);
        }
        
        return Color.argb(alpha, red, green, blue);
    }
    
    /**
     * Rounding makes the result range from 0 to limit inclusive, with both ends half as likely as
     * the rest; randomInt(9) yields digits 0 through 9.
     */
    public static int randomInt(int limit){
        return Math.round((float) Math.random() * limit);
    }

    @Override
    public final void dispatchDraw(Canvas c) {
        if(effectEnabled && particles != null){
            long now = System.currentTimeMillis();
        
            // Pretends 20 ms passed before the first frame, so the first step equals one nominal
            // frame instead of a jump measured from time zero.
            if(lastFrameTime == 0)
                lastFrameTime = now - 20L;

            int color;
            int alpha;
            float posX;
            float posY;
            float size;
            float ratio;
            
            nightMode = GridWidgetService.premium;
            
            for(int i = 0; i < particles.length; i++){
                Particle p = particles[i];
                color = nightMode ? p.nightColor : p.dayColor;
                // Size is 0 at alpha 255 and the full size at alpha 0; the clamp holds it at the
                // full size once alpha goes negative.
                ratio = 1f - p.alpha / 255f;
                ratio = ratio > 1f ? 1f : ratio;
                size = ratio * p.size;
                alpha = 0;
            
                // Above 150, the value ramps from 0 at 150 to 255 at 255, so 202.5 gives 128. At
                // 150 or below it stays 0, and the digit's color below uses that 0.
                if(p.alpha > 150f){
                    alpha = Math.round((1f - ((255f - p.alpha) / 105f)) * 255f);
                    color = DialerUtils.applyAlpha(color, alpha);
                }
                
                int half = viewWidth / 2;
                // Scales the distance from the center by about 0.27 at alpha 255, by 1 at alpha 0
                // and by more as alpha goes negative, so particles drift outward. With width 1000
                // and x 800, posX runs from about 581 to 800.
                float offset = 1f - p.alpha / 350f;
                posX = (p.x - half) * offset + half;
                
                half = viewHeight / 2;
                posY = (p.y - half) * offset + half;
            
                paint.setColor(color);
                c.drawCircle(posX, posY, size, paint);
                
                paint.setTextSize(size);
                color = DialerUtils.applyAlpha(0xFF808080, alpha);
                paint.setColor(color);
                paint.setTextAlign(Paint.Align.CENTER);
                c.drawText(Integer.toString(p.digit), posX, posY + size / 2 - size * 0.2f, paint);
                
                // Once the whole circle leaves the view, the particle restarts near the center at
                // alpha 255 with a new rate, size and position; its digit and colors stay.
                if(posX + size < 0 || posY + size < 0 || posX - size > viewWidth || posY - size > viewHeight){
                    p.fallRate = randomInt(40) + 20;
                    p.size = randomInt(dipScale * 15) + dipScale * 5;
                    p.x = randomInt(viewWidth) + 30;
                    p.y = randomInt(viewHeight) + 30;
                    p.alpha = 255f;
                }
            
                if(p.fadeStep < 255){
                    p.fadeStep += 5;

                    if(p.fadeStep > 255)
                        p.fadeStep = 255;
                }
            
                // Alpha drops by fallRate/3 per 20 ms of elapsed time, so fallRate 30 over 20 ms
                // removes 10.
                p.alpha -= ((now - lastFrameTime) / 20f) * (p.fallRate / 3f);
            }
        
            lastFrameTime = now;
            // Requesting another draw from inside the draw keeps the animation running frame after
            // frame while enabled.
            invalidate();
        }
        
        super.dispatchDraw(c);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);
        viewHeight = h;
        viewWidth = w;
    
        // The array is sized once, with 54 slots when nightMode was set at construction and 30
        // otherwise, but every size change replaces each particle to fit the new bounds.
        if(particles == null)
            particles = new Particle[Math.round(30f * (nightMode ? 1.8f : 1f))];
        
        for(int i = 0; i < particles.length; i++){
            Particle p = new Particle();
            p.x = randomInt(w) + 30;
            p.y = randomInt(h) + 30;
            p.alpha = randomInt(255);
            p.fallRate = randomInt(40) + 20;
            p.digit = randomInt(9);
            p.size = randomInt(dipScale * 15) + dipScale * 5;
            p.fadeStep = 0;
            p.nightColor = randomAlphaColor(true);
            p.dayColor = randomAlphaColor(false);
            particles[i] = p;
        }
    }
    
    public void setEffectEnabled(boolean b){
        effectEnabled = b;

        if(!b){
            if(particles != null){
                Particle[] arr = particles;
                int len = arr.length;
                
                for(int i = 0; i < len; i++)
                    arr[i].fadeStep = 0;
            }
        }
    }
}
