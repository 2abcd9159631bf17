/*
 * Draws round bitmaps: a coloured disc holding either a photo clipped to a circle or centred white
 * text. createContactBitmap picks the photo, or else the contact's initials, plus the group
 * colour, then hands off to createDisc.
 */
package image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import android.net.Uri
import model.Contact
import model.ContactGroup
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/** Draws the marker icons and the contacts' shortcut images. */
class BitmapManager : KoinComponent {
    /**
     * The contact's photo, when [usePhoto] and it has one that can be read, else its initials, on
     * its group's colour.
     */
    fun createContactBitmap(contact: Contact, width: Int, height: Int, usePhoto: Boolean): Bitmap {
        // Any failure to open or decode the photo, a null stream included, yields null, and so the
        // initials are used.
        val photo = contact.photoUri?.takeIf { usePhoto }?.let { uri ->
            runCatching {
                get<Context>().contentResolver
                    .openInputStream(Uri.parse(uri))!!
                    .use { BitmapFactory.decodeStream(it) }
            }.getOrNull()
        }
        // "Sherlock Holmes" gives "SH" and "Musée du Louvre" gives "Md", uppercased to "MD"; empty
        // pieces from repeated spaces are dropped.
        val initials = contact.name
            .split(' ')
            .filter { it.isNotEmpty() }
            .take(2)
            .joinToString("") { it.take(1) }
        val color = contact.group?.color ?: ContactGroup.DEFAULT_COLOR
        return createDisc(color, initials.uppercase(), width, height, photo)
    }

    /** A disc in [color] holding [photo] or else [text]. */
    fun createDisc(color: Int, text: String, width: Int, height: Int = width, photo: Bitmap? = null): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        val cx = width / 2f
        val cy = height / 2f
        // The disc fits the shorter side: for 100 by 60, the centre is (50, 30) and the radius is
        // 30.
        val r = minOf(cx, cy)
        canvas.drawCircle(cx, cy, r, paint)
        if (photo != null) {
            val scaled = Bitmap.createScaledBitmap(photo, width, height, true)
            paint.shader = BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            // Drawn at 90% of the radius, the photo leaves a ring of the disc colour around it.
            canvas.drawCircle(cx, cy, r * 0.9f, paint)
        } else {
            paint.color = Color.WHITE
            paint.textSize = r * 0.8f
            paint.textAlign = Paint.Align.CENTER
            // The ascent is negative, so this puts the text's middle on the centre: an ascent of
            // -20 and a descent of 5 give a baseline at cy + 7.5.
            canvas.drawText(text, cx, cy - (paint.descent() + paint.ascent()) / 2, paint)
        }
        return bitmap
    }
}
