/*
 * Holds one compile-time flag, forceSanitize, fixed at true.
 */
package com.lanvalix.app.logging

object SanitizationPolicy {
    const val forceSanitize: Boolean = true
}
