/*
 * Shows a static prices screen whose back image calls onBackPressed, so the image and the system
 * back button leave the same way.
 */
package pt.velroza.minibus.activities

import android.app.Activity
import android.os.Bundle
import android.widget.ImageView
import pt.velroza.minibus.R

class PricesActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.prices_activity)

        setViews()
    }


    private fun setViews() {
        findViewById<ImageView>(R.id.back_image).setOnClickListener { onBackPressed() }
    }


    override fun onBackPressed() {
        super.onBackPressed()

        // Pairs with the slide-in used when this screen opens, sliding it back out.
        overridePendingTransition(R.anim.push_left_semi, R.anim.push_right)
    }
}
