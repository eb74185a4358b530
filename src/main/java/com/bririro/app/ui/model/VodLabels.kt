package com.bririro.app.ui.model

import java.util.Locale

/** A rating out of 10 as a label, e.g. "★ 7.5". */
fun formatVodRatingLabel(rating: Float): String = "★ " + String.format(Locale.ROOT, "%.1f", rating)
