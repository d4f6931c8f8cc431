/*
 * Holds the id of one active birthday campaign.
 */
package com.lanvalix.app.sms_center.usecase

internal data class BirthdayCampaign(
    val id: Int
)
