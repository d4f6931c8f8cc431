/*
 * A campaign identified only by its integer id.
 */
package com.lanvalix.app.sms_center.usecase

internal data class InactiveCampaign(val id: Int)
