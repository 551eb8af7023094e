/*
 * Stores data as JSON in the activity's private files directory, and renders drawables and views
 * into bitmaps. readFromFile chooses the target type from the file name, so only lines.txt,
 * stops.txt and circuits.txt round-trip. The view helpers measure, lay out and then draw onto a
 * new ARGB_8888 bitmap, because a view has no size to draw at until it has been measured and laid
 * out.
 */
package pt.velroza.minibus.services

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.gson.Gson
import java.io.File
import java.io.FileWriter
import java.io.InputStreamReader
import pt.velroza.minibus.R
import pt.velroza.minibus.models.Circuit
import pt.velroza.minibus.models.Line
import pt.velroza.minibus.models.Stop

class SystemService
{
    fun saveToFile(activity: Activity, any: Any, file: String)
    {
        // FileWriter opens without append mode, so an existing file is replaced, not extended.
        val f = File(activity.filesDir, file)
        val fw = FileWriter(f)
        val gson = Gson()

        fw.append(gson.toJson(any))
        fw.flush()
        fw.close()
    }

    fun readFromFile(activity: Activity, file: String): Any
    {
        val fis = activity.openFileInput(file)

        // use closes the stream on every branch. An unknown name returns a message string instead
        // of data, so callers must cast the result according to the name they passed.
        return fis.use { when (file)
        {
            "lines.txt" ->
            {
                val gson = Gson()
                val input = InputStreamReader(fis, Charsets.UTF_8).readText()

                gson.fromJson<ArrayList<Line>>(input, LinesTypeToken().type)
            }
            "stops.txt" ->
            {
                val gson = Gson()
                val input = InputStreamReader(fis, Charsets.UTF_8).readText()

                gson.fromJson<HashMap<Int, ArrayList<Stop>>>(
                        input,
                        StopsTypeToken().type
                )
            }
            "circuits.txt" ->
            {
                val gson = Gson()
                val input = InputStreamReader(fis, Charsets.UTF_8).readText()

                gson.fromJson<HashMap<Int, ArrayList<Circuit>>>(
                        input,
                        CircuitsTypeToken().type
                )
            }
            else -> "File not found!"
        } }
    }

    fun drawableToBitmap(drawable: Drawable): Bitmap
    {
        val canvas = Canvas()
        // createBitmap throws for a non-positive size, so a drawable with no intrinsic size, such
        // as a plain color, cannot be converted.
        val bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
        )

        canvas.setBitmap(bitmap)
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        drawable.draw(canvas)

        return bitmap
    }

    fun viewToDescriptor(view: View, factor: Float): BitmapDescriptor
    {
        view.measure(
                View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED
        )

        // Dividing by factor shrinks the output, so a 200x100 view with factor 2 gives 100x50. The
        // layout uses the same reduced bounds without scaling the canvas.
        val bitmap = Bitmap.createBitmap(
                (view.measuredWidth / factor).toInt(),
                (view.measuredHeight / factor).toInt(),
                Bitmap.Config.ARGB_8888
        )

        view.layout(
                0,
                0,
                (view.measuredWidth / factor).toInt(),
                (view.measuredHeight / factor).toInt()
        )
        view.draw(Canvas(bitmap))

        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    fun viewToBitmap(view: View, line: Line): Bitmap
    {
        // Split the line name into words for the badge
        val strings = line.name.split(" ".toRegex()).dropLastWhile {
            it.isEmpty()
        }.toTypedArray()

        // The name needs at least two space-separated words because strings[1] is read below. A
        // first word of five characters or fewer, such as "L12", gets a 12sp title.
        if (strings[0].length <= 5)
        {
            val text = view.findViewById<TextView>(R.id.title_text)

            text.textSize = 12f
        }

        view.findViewById<TextView>(R.id.title_text).text = strings[0]
        view.findViewById<TextView>(R.id.description_text).text = strings[1]

        // Converts 50dp to pixels, for example 100 px at density 2.0, so the badge is measured as
        // an exact square.
        val pixels = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                50f,
                view.context.resources.displayMetrics
        ).toInt()

        view.measure(
                View.MeasureSpec.makeMeasureSpec(pixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(pixels, View.MeasureSpec.EXACTLY)
        )

        val bitmap = Bitmap.createBitmap(
                view.measuredWidth,
                view.measuredHeight,
                Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)

        view.layout(
                0,
                0,
                view.measuredWidth,
                view.measuredHeight
        )
        view.draw(canvas)

        return bitmap
    }
}
