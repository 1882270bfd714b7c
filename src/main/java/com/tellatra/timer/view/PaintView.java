/*
 * Draws a countdown as a ring whose colored arc shrinks with the remaining time, plus a bar
 * variant driven by setLineSize and setRect. A caller sizes the view once with setCircleSize, then
 * calls setAngle with the total and remaining time on each update. Each setAngle call invalidates
 * the view, and onDraw paints from the angle, flag and num fields it left behind.
 */
package com.tellatra.timer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.widget.TextView;

public  class PaintView extends View {
    Shader shaderSmall;


    /**
     * change is the bar's current offset in pixels; oldChange is the last offset applied to the
     * dark rectangle.
     */
    float change = 0,oldChange = 0;

    Paint paintBiggest = new Paint();

    Paint paintBig = new Paint();

    Paint paintSamll = new Paint();

    public Paint paintBigBlack = new Paint();

    Paint paintShader = new Paint();
    Paint paintShaderSamll = new Paint();

    enum screen{
        vertical
    };

    float width, heigth;

    screen screenStatus = screen.vertical;

    float centerWidth,centerHeigh;
    float radius,radius2,biggestRadius;
    Shader mShader;

    RectF oval1;
    RectF rectFDark,rectFBull;

    /**
     * angle is the sweep drawn in degrees; oldAngle holds the newest computed sweep before the 0.1
     * degree threshold check.
     */
    float angle = 360,oldAngle = 360;
    /**
     * flag is true once the remaining time reached zero; num counts zero-time updates in a row and
     * is reset to 0 by any nonzero update.
     */
    boolean flag = false;
    int num = 0;

    TextView textView_vertical;

    public PaintView(Context context) {
        super(context);

        paintBiggest.setColor(Color.rgb(0xd8, 0xd8, 0xd8));
        paintBigBlack.setColor(Color.rgb(0x40, 0x40, 0x40));
        paintBig.setColor(Color.rgb(0xf1, 0x8c, 0xf4));
        paintSamll.setColor(Color.rgb(0xff, 0xff, 0xff));
        paintBigBlack.setAntiAlias(true);
        paintSamll.setAntiAlias(true);
        paintBig.setAntiAlias(true);
        paintBiggest.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        switch (screenStatus){
            case vertical:
                if(flag){
                    // Odd counts draw the pink ring and even counts the dark one, so repeated
                    // zero-time calls make the ring blink.
                    if(num%2 == 1) {
                        canvas.drawCircle(centerWidth, centerHeigh, biggestRadius, paintBiggest);
                        canvas.drawCircle(centerWidth, centerHeigh, radius, paintBig);
                        canvas.drawCircle(centerWidth, centerHeigh, radius2, paintSamll);
                        textView_vertical.setTextColor(Color.rgb(0x40, 0x40, 0x40));
                    }else{
                        canvas.drawCircle(centerWidth, centerHeigh, biggestRadius, paintBiggest);
                        canvas.drawCircle(centerWidth, centerHeigh, radius, paintBigBlack);
                        canvas.drawCircle(centerWidth, centerHeigh, radius2, paintSamll);
                        textView_vertical.setTextColor(Color.rgb(0x40, 0x40, 0x40));
                    }
                }else{
                    paintBigBlack.setColor(Color.rgb(0x40, 0x40, 0x40));
                    canvas.drawCircle(centerWidth, centerHeigh, biggestRadius, paintBiggest);
                    // Both arcs start at the top (270 degrees): with angle 90, the dark arc sweeps
                    // -270 and the pink arc sweeps 90 clockwise, together filling the ring.
                    canvas.drawArc(oval1,270,angle-360,true,paintBigBlack);
                    canvas.drawArc(oval1,270,angle,true,paintBig);
                    canvas.drawCircle(centerWidth,centerHeigh,radius2,paintSamll);
               }
                break;
        }
    }

    public void setCircleSize(int wid,int heig,TextView textView){
        textView_vertical = textView;
        width = wid;
        heigth = heig;

        // For width 520, the radii come out as 208, about 187 and about 163.
        biggestRadius = (float)(width/2.5);
        radius = (float)(width/2.78);
        // wid/52 is integer division: 520/52 subtracts exactly 10.
        radius2 = width/3.0f - wid/52;

        centerWidth = width/2;
        centerHeigh = heigth/2;

        //oval initialize
        oval1 = new RectF(centerWidth-radius,centerHeigh-radius,centerWidth+radius,centerHeigh+radius);

        mShader = new RadialGradient(centerWidth,centerHeigh,centerWidth-width/15, 0xff00f0ff, 0xff363636, Shader.TileMode.CLAMP);
        shaderSmall = new RadialGradient(centerWidth,centerHeigh,centerWidth - width/10, 0xff00f0ff, 0xff363636, Shader.TileMode.CLAMP);
        screenStatus = screen.vertical;
    }

    public void setAngle(float allTime, float time){
        // Example: allTime 60000 and time 15000 give 90 degrees.
        oldAngle = (time/allTime)*360;

        if(time == 0){
            angle = 360;
            flag = true;
            num += 1;
        }else if(Math.abs(angle - oldAngle) > 0.1) {
            angle = oldAngle;
            flag = false;
            num = 0;
        }
            invalidate();
    }

    public void setLineSize(int wid, int heig, TextView textView){
        width = wid;
        heigth = heig;

        // Both rectangles span heigth from 10% to 90% horizontally, between 72% and 75% of width
        // vertically.
        rectFDark = new RectF((float)(heigth*.1),(int)(width*0.72),(float)(heigth*.9),(int)(width*0.75));
        rectFBull = new RectF((float)(heigth*.1),(int)(width*0.72),(float)(heigth*.9),(int)(width*0.75));
    }

    /**
     * setLineSize must run first, since rectFDark is only created there; allTime 100, time 25 and
     * heigth 1000 give change 200 and left 300.
     */
    public void setRect(float allTime, float time){
        change = (float)((time/allTime)* heigth*0.8);

        // At zero the dark rectangle's left edge returns to heigth/10, and oldChange is left
        // unchanged.
        if(time == 0){
            change = heigth*4/5;
            rectFDark.left = heigth/10;
            flag = true;
            num += 1;
        }else if(Math.abs(change - oldChange) > 1) {
            oldChange = change;
            rectFDark.left = heigth/10 + change;
            flag = false;
            num = 0;
        }
        invalidate();
    }
}
