/*
 * Text view that switches to the bundled Cairo font when the saved app language is Arabic; each
 * constructor runs the same check once the base view exists.
 */
package com.lorviro.bestans

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

class ArabicTextView : AppCompatTextView {
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        val sharedPreferences = context.getSharedPreferences("com.lorviro.bestans.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)
        // A missing or null value counts as English, so only an exact "ar" changes the font.
        val appLanguage = sharedPreferences.getString("APP_LANGUAGE", "en") ?: "en"
        if (appLanguage == "ar") {
            try {
                typeface = Typeface.createFromAsset(context.assets, "fonts/cairo_regular.ttf")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
