package com.lanvalix.app.sms_center.usecase

/** پارامترهای قانون جاری */
data class InactiveRuleParams(val inactiveDays: Int)
