/*
 * Fixed request codes that tell the settings list whether it serves gig or pedal presets.
 */
package com.alnetec.gigboardse.controller.setting

object IntentCode {
    //GIG
    const val GIG_VIEW_CODE = 0

    const val GIG_SAVE_CODE = 1

    //PEDAL "+10"
    const val PEDAL_VIEW_CODE = 10

    const val PEDAL_SAVE_CODE = 11
}
