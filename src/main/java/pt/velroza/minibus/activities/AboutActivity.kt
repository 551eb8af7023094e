/*
 * Shows the about screen: on creation it sets the version label and wires two taps. The disclaimer
 * row opens DisclaimerActivity with a slide-in animation, and the back image leaves with the
 * matching slide-out animation.
 */
package pt.velroza.minibus.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import pt.velroza.minibus.R

class AboutActivity : Activity() {

    /* Activity event methods. */

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.about_activity)

        /* Sets the activity's views. */
        setViews()
    }

    override fun onBackPressed() {

        /* Causes an exit animation. */
        super.onBackPressed()
        // This must follow super.onBackPressed(), so that the override applies to the finish
        // transition that call has just started.
        overridePendingTransition(R.anim.push_left_semi,R.anim.push_right)
    }

    /* View management methods. */

    /**
     * Sets the activity's views.
     */
    private fun setViews() {

        /* Set the application's version. */
        findViewById<TextView>(R.id.version_text).text =
                String.format(
                        getString(R.string.application_version),
                        "1.1.5",
                        23
                )

        // The disclaimer screen is pushed on top of this one, so its back action returns here.
        findViewById<RelativeLayout>(R.id.disclaimer_layout).setOnClickListener {
            startActivity(Intent(this,DisclaimerActivity::class.java))
            overridePendingTransition(R.anim.pull_right,R.anim.pull_right_semi)
        }

        findViewById<ImageView>(R.id.back_image).setOnClickListener {
            // The back image is routed through onBackPressed so it plays the same exit animation
            // as the system back key.
            onBackPressed()
        }
    }
}

/*The end. */
