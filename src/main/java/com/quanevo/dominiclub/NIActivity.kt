package com.quanevo.dominiclub

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

/* Shown instead of the club when there is no internet connection */
class NIActivity : AppCompatActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dominiclub_no_internet)
        findViewById<Button>(R.id.niCloseBtn).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // Any click closes the screen. Only the close button has this listener.
        finish()
    }
}
