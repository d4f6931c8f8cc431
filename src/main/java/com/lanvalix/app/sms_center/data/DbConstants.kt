/*
 * Collects the SQLite table names as compile-time constants, which Kotlin inlines at each use
 * site; nothing here creates or checks the tables.
 */
package com.lanvalix.app.sms_center.data

/**
 * Table name constants.
 */
object DbConstants {
    const val USERS_TABLE = "users_table"
    const val CUSTOMER_TABLE = "customer_table"
    const val CUSTOMER_GROUPS_TABLE = "customer_groups_table"
    const val PRODUCTS_TABLE = "products_table"
    const val PRODUCT_GROUPS_TABLE = "product_groups_table"
    const val APP_SETTINGS_TABLE = "app_settings_table"
    /**
     * DemoSmsLimiter repeats this name, and SMS_WORKER_CONFIG_TABLE, as its own private constants.
     */
    const val SMS_CONFIG_TABLE = "sms_config_table"
    /**
     * DemoSmsLimiter and CampaignRecipientRepository spell this name out in their own private
     * constants instead of using this one, so renaming the table means changing all three.
     */
    const val SMS_SEND_QUEUE_TABLE = "sms_send_queue_table"
    const val CAMPAIGN_AUDIENCE_TABLE = "campaign_audience_table"
    /**
     * CampaignRecipientRepository repeats this literal as RECIPIENT_TABLE.
     */
    const val CAMPAIGN_RECIPIENT_TABLE = "campaign_recipient_table"
    const val CAMPAIGN_MESSAGE_TABLE = "campaign_message_table"
    const val CAMPAIGN_RULE_TABLE = "campaign_rule_table"
    const val POS_TRANSACTIONS_TABLE = "pos_transactions"
    const val RECEIVE_DOCUMENTS_TABLE = "receive_documents"
    const val RECEIVE_DOCUMENT_ITEMS_TABLE = "receive_document_items"
    const val FACTOR_HEADER_TABLE = "factor_header_table"
    const val FACTOR_ITEMS_TABLE = "factor_items_table"
    const val SMS_WORKER_CONFIG_TABLE = "sms_worker_config_table"
    const val CUSTOMER_METRICS_TABLE = "customer_metrics_table"
    const val CASHBACK_LOT_TABLE = "cashback_lot_table"
    const val CUSTOMER_CLUB_CAMPAIGN_TABLE = "customer_club_campaign_table"
    const val CASHBACK_TEMPLATE_TABLE = "cashback_template_table"
    const val DISCOUNT_CODE_TABLE = "discount_code_table"
    const val DISCOUNT_CODE_REDEMPTION_TABLE = "discount_code_redemption_table"
    const val CUSTOMER_CLUB_DISCOUNT_TABLE = "customer_club_discount_table"
    const val PASSWORD_TABLE = "password_table"
    const val CASHBACK_NOTIFICATION_TABLE = "cashback_notification_table"
}
