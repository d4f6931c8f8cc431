/*
 * Wraps a single integer id for a campaign.
 */
package com.lanvalix.app.sms_center.usecase

data class LoyalCampaign(val id: Int)
