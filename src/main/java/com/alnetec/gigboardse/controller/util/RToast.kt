/*
 * Toast severities that RhinoToast uses to choose colour and icon.
 */
package com.alnetec.gigboardse.controller.util

enum class RToast{
    NORMAL, WARNING, ERROR // 0, 1, 2
}
