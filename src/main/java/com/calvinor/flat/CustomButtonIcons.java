/*
 * Renders 256×256 custom-button icons as non-premultiplied RGBA bytes: the label text becomes an
 * alpha mask, and that mask, scaled by 0.75, blends a fixed label color over a per-shape
 * background picture. Backgrounds are decoded once per shape and cached in a shared array under
 * the instance lock. rgba returns the raw bytes and bitmap wraps the same result in an ARGB
 * Bitmap.
 */
package com.calvinor.flat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

/** 自定义按钮图标：在形状底图上按标签 coverage 叠加标签色，输出 RGBA。 */
final class CustomButtonIcons implements CustomButtons.IconSource{
    static final int SIZE=256;
    //标签不透明度
    static final float LABEL_OPACITY=0.75f;
    //标签颜色（RGB）
    static final int LABEL_RGB=0xAAFF00;
    private final Context context;
    //按 Shape 序号缓存的底图像素
    private final int[][]backgrounds=new int[CustomButtons.Shape.values().length][];

    public CustomButtonIcons(Context c){context=c.getApplicationContext();}

    @Override
    public byte[]rgba(CustomButtons.Entry e){
        return compose(background(e.shape),coverage(e.label),SIZE);
    }

    public Bitmap bitmap(CustomButtons.Shape s,String label){
        byte[]rgba=compose(background(s),coverage(label),SIZE);
        int[]px=new int[SIZE*SIZE];
        for(int i=0;i<px.length;i++){int j=i*4;
            // Reorders the RGBA bytes into ARGB ints, masking each byte with 0xFF to undo sign
            // extension.
            px[i]=Color.argb(rgba[j+3]&0xFF,rgba[j]&0xFF,rgba[j+1]&0xFF,rgba[j+2]&0xFF);}
        return Bitmap.createBitmap(px,SIZE,SIZE,Bitmap.Config.ARGB_8888);
    }

    //每种形状的底图只解码一次，缩放到 SIZE×SIZE 后缓存
    private synchronized int[]background(CustomButtons.Shape s){
        int[]cached=backgrounds[s.ordinal()];
        if(cached!=null)return cached;
        // inScaled=false keeps the decoded size independent of screen density; any size other than
        // 256×256 is then rescaled.
        BitmapFactory.Options options=new BitmapFactory.Options();options.inScaled=false;
        options.inPreferredConfig=Bitmap.Config.ARGB_8888;
        Bitmap bitmap=BitmapFactory.decodeResource(context.getResources(),resource(s),options);
        if(bitmap.getWidth()!=SIZE||bitmap.getHeight()!=SIZE)bitmap=Bitmap.createScaledBitmap(bitmap,SIZE,SIZE,true);
        int[]px=new int[SIZE*SIZE];
        bitmap.getPixels(px,0,SIZE,0,0,SIZE,SIZE);
        backgrounds[s.ordinal()]=px;
        return px;
    }

    /**
     * SQUARE and SHARP map to their own drawables; every other shape falls back to the circle
     * picture.
     */
    private static int resource(CustomButtons.Shape s){switch(s){
        case SQUARE:return R.drawable.custom_button_square;
        case SHARP:return R.drawable.custom_button_sharp;
        default:return R.drawable.custom_button_circle;}}

    //标签色按 coverage×LABEL_OPACITY 以 SRC_OVER 叠在底图上，输出非预乘 RGBA
    public static byte[]compose(int[]background,byte[]coverage,int side){
        // Both inputs must hold exactly side×side pixels, or an IllegalArgumentException is
        // thrown.
        if(background.length!=side*side||coverage.length!=side*side)
            throw new IllegalArgumentException("图标输入必须为 "+side+"x"+side);
        byte[]rgba=new byte[side*side*4];
        for(int i=0;i<background.length;i++){
            int bgPixel=background[i];
            float textAlpha=(coverage[i]&0xFF)/255f*LABEL_OPACITY;
            float bgOpacity=((bgPixel>>>24)&0xFF)/255f*(1f-textAlpha);
            // Porter-Duff SRC_OVER on straight colors: the background keeps only the (1−textAlpha)
            // share not covered by the label.
            float alpha=textAlpha+bgOpacity;
            float r=0,g=0,b=0;
            // Fully transparent results stay all-zero, which also avoids dividing by zero.
            if(alpha>0){
                r=((LABEL_RGB>>16)&0xFF)*textAlpha+((bgPixel>>16)&0xFF)*bgOpacity;
                g=((LABEL_RGB>>8)&0xFF)*textAlpha+((bgPixel>>8)&0xFF)*bgOpacity;
                b=(LABEL_RGB&0xFF)*textAlpha+(bgPixel&0xFF)*bgOpacity;
                // Dividing by alpha turns the weighted sum back into straight color; e.g. full
                // coverage over opaque black gives textAlpha 0.75, bgOpacity 0.25 and red
                // 170×0.75=127.5, rounded to 128.
                r/=alpha;g/=alpha;b/=alpha;
            }
            int j=i*4;rgba[j]=(byte)Math.round(r);rgba[j+1]=(byte)Math.round(g);
            rgba[j+2]=(byte)Math.round(b);rgba[j+3]=(byte)Math.round(alpha*255);
        }
        return rgba;
    }

    //标签 alpha 遮罩：字号 0.56×SIZE，超出 70%×52% 的安全区时等比缩小，居中绘制
    private static byte[]coverage(String label){
        Bitmap bitmap=Bitmap.createBitmap(SIZE,SIZE,Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(bitmap);
        Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.SUBPIXEL_TEXT_FLAG);
        paint.setColor(Color.WHITE);
        Typeface typeface=Typeface.create("sans-serif-black",Typeface.NORMAL);
        // Without the black sans-serif face, DEFAULT_BOLD with fake bold is used instead.
        paint.setTypeface(typeface!=null?typeface:Typeface.DEFAULT_BOLD);
        paint.setFakeBoldText(typeface==null);
        paint.setTextSize(SIZE*0.56f);
        Rect bounds=new Rect();
        paint.getTextBounds(label,0,label.length(),bounds);
        // 70% of 256 is 179.2 px and 52% is 133.12 px; e.g. text 300 px wide gives scale ≈0.597
        // and a size of about 85.6 instead of 143.36. Empty bounds give 1, so a label is never
        // enlarged.
        float wScale=bounds.width()>0?SIZE*0.70f/bounds.width():1f;
        float hScale=bounds.height()>0?SIZE*0.52f/bounds.height():1f;
        float scale=Math.min(1f,Math.min(wScale,hScale));
        if(scale<1f){
            paint.setTextSize(SIZE*0.56f*scale);
            paint.getTextBounds(label,0,label.length(),bounds);
        }
        // Offsets by the centre of the measured ink bounds, not the baseline, so the visible
        // glyphs sit centred in both axes.
        canvas.drawText(label,SIZE/2f-(bounds.left+bounds.right)/2f,
            SIZE/2f-(bounds.top+bounds.bottom)/2f,paint);

        int[]px=new int[SIZE*SIZE];
        bitmap.getPixels(px,0,SIZE,0,0,SIZE,SIZE);
        byte[]coverage=new byte[px.length];
        // The paint is white on a transparent bitmap, so each pixel's alpha byte alone is the
        // coverage.
        for(int i=0;i<coverage.length;i++)coverage[i]=(byte)(px[i]>>>24);
        bitmap.recycle();
        return coverage;
    }
}
