package flipboard.gui.section

import android.widget.TextView

/** Shows the terms of use and privacy policy links in this text view, opened from [navFrom]. */
fun TextView.hookupNav(navFrom: String) = SectionMetricFormatter.setupTermsText(this, navFrom)
