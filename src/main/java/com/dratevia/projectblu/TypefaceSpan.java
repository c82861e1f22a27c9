package com.dratevia.projectblu;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws and measures text in the asset font "fonts/" + font_Name, for example
 * "fonts/KabelBdNormal.otf". A new Typeface is loaded from assets for every span, as the
 * MyMethods font helpers do.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    Typeface typeface;

    public TypefaceSpan(Context context, String font_Name){
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + font_Name);
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {
        textPaint.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        textPaint.setTypeface(typeface);
    }
}
