/*
 * Shows the disclaimer screen, whose only interaction is a back image that leaves through
 * onBackPressed, so the image and the system back key both play the same slide-out animation.
 */
package pt.velroza.minibus.activities

import android.app.Activity
import android.os.Bundle
import android.widget.ImageView
import pt.velroza.minibus.R

class DisclaimerActivity : Activity() {

    /* Activity event methods. */

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.disclaimer_activity)

        /* Sets the activity's views. */
        setViews()
    }

    override fun onBackPressed() {

        /* Causes an exit animation. */
        super.onBackPressed()
        // This is called after super.onBackPressed() so the override applies to the finish
        // transition.
        overridePendingTransition(R.anim.push_left_semi,R.anim.push_right)
    }

    /* View management methods. */

    /**
     * Sets the activity's views. */
    private fun setViews() {

        findViewById<ImageView>(R.id.back_image).setOnClickListener {
            onBackPressed()
        }
    }
}

/* The end. */
