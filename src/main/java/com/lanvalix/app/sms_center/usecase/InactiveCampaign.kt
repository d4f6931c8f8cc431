package com.lanvalix.app.sms_center.usecase

/**
 * Holds only the campaign id; equality comes from that id alone.
 */
private data class InactiveCampaign(val id: Int)
