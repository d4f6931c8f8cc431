-- Schema of baran_database.sqlite: the tables and columns that the native code reads and writes.
-- The Flutter side creates this database in the app; the example and the tests create it from here.
-- Times are epoch seconds unless a column says otherwise.

CREATE TABLE users_table (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    business_name TEXT
);

CREATE TABLE customer_table (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    first_name TEXT,
    last_name TEXT,
    mobile_phone TEXT,
    birth_date INTEGER
);

CREATE TABLE factor_header_table (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    customer_id INTEGER,
    date INTEGER NOT NULL,
    subtotal REAL NOT NULL DEFAULT 0,
    discount_amount REAL NOT NULL DEFAULT 0,
    discount_percent REAL NOT NULL DEFAULT 0,
    service_amount REAL NOT NULL DEFAULT 0,
    service_percent REAL NOT NULL DEFAULT 0,
    tax_amount REAL NOT NULL DEFAULT 0,
    tax_percent REAL NOT NULL DEFAULT 0,
    delivery_by_courier INTEGER NOT NULL DEFAULT 0,
    delivery_fee REAL NOT NULL DEFAULT 0,
    payment_method INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE sms_config_table (
    id INTEGER PRIMARY KEY,
    daily_sales_sms_enabled INTEGER NOT NULL DEFAULT 0,
    daily_sales_sms_time TEXT,
    daily_sales_sms_text TEXT,
    daily_sales_sms_contact TEXT,
    sms_sending_allowed INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE sms_worker_config_table (
    id INTEGER PRIMARY KEY,
    baran_api_base_url TEXT,
    baran_api_key TEXT,
    payamkotah_base_url TEXT,
    pack_number TEXT,
    national_code TEXT,
    device_id TEXT,
    resolved_api_key TEXT,
    line_number TEXT,
    is_demo INTEGER,
    demo_remain INTEGER,
    demo_checked_at INTEGER
);

CREATE TABLE sms_send_queue_table (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    mobile TEXT NOT NULL,
    message TEXT NOT NULL,
    invoice_id INTEGER NOT NULL DEFAULT 0,
    invoice_number INTEGER NOT NULL DEFAULT 0,
    ref_type INTEGER NOT NULL DEFAULT 0,
    ref_id INTEGER NOT NULL DEFAULT 0,
    status INTEGER NOT NULL DEFAULT 0,
    created_at INTEGER,
    scheduled_at INTEGER,
    claimed_at INTEGER,
    worker_tag TEXT,
    attempt_count INTEGER NOT NULL DEFAULT 0,
    next_attempt_at INTEGER,
    last_error TEXT,
    message_id TEXT,
    provider_send_date TEXT,
    delivery_status TEXT,
    delivery_status_desc TEXT,
    delivery_check_count INTEGER NOT NULL DEFAULT 0,
    delivery_checked_at INTEGER,
    finalized_at INTEGER,
    canceled_at INTEGER
);

CREATE TABLE customer_club_campaign_table (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    type INTEGER NOT NULL,
    status INTEGER NOT NULL
);

CREATE TABLE campaign_rule_table (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    campaign_id INTEGER NOT NULL,
    rule_type INTEGER NOT NULL,
    params_json TEXT
);

CREATE TABLE campaign_message_table (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    campaign_id INTEGER NOT NULL,
    message_template TEXT
);

CREATE TABLE customer_club_discount_table (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    campaign_id INTEGER NOT NULL,
    discount_kind INTEGER NOT NULL,
    value REAL NOT NULL,
    validity_days INTEGER,
    maximum_discount_amount REAL,
    minimum_purchase_amount REAL
);

CREATE TABLE campaign_recipient_table (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    campaign_id INTEGER NOT NULL,
    customer_id INTEGER NOT NULL,
    run_key TEXT NOT NULL,
    phone_number TEXT,
    send_channel INTEGER NOT NULL DEFAULT 0,
    status INTEGER NOT NULL DEFAULT 0,
    discount_code_id INTEGER,
    queue_job_id INTEGER,
    provider_message_id TEXT,
    delivery_status TEXT,
    sent_at INTEGER,
    finalized_at INTEGER,
    last_error TEXT,
    created_at INTEGER,
    -- CampaignRecipientRepository.updateStatus writes milliseconds here, the use cases seconds.
    updated_at INTEGER,
    UNIQUE (campaign_id, customer_id, run_key)
);

CREATE TABLE discount_code_table (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    discount_id INTEGER NOT NULL,
    campaign_id INTEGER,
    customer_id INTEGER,
    code TEXT NOT NULL UNIQUE,
    max_usage_count INTEGER NOT NULL DEFAULT 1,
    usage_count INTEGER NOT NULL DEFAULT 0,
    expire_date INTEGER,
    created_at INTEGER
);

CREATE TABLE customer_metrics_table (
    customer_id INTEGER PRIMARY KEY,
    last_purchase_date INTEGER,
    total_purchase_count INTEGER NOT NULL DEFAULT 0,
    total_purchase_amount REAL NOT NULL DEFAULT 0,
    updated_at INTEGER
);

CREATE TABLE cashback_lot_table (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    campaign_id INTEGER NOT NULL,
    customer_id INTEGER NOT NULL,
    status INTEGER NOT NULL DEFAULT 0,
    remaining_amount INTEGER NOT NULL DEFAULT 0,
    issued_at INTEGER,
    expires_at INTEGER
);

CREATE TABLE cashback_template_table (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    campaign_id INTEGER NOT NULL,
    kind INTEGER NOT NULL,
    template TEXT
);

CREATE TABLE cashback_notification_table (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    lot_id INTEGER NOT NULL,
    kind INTEGER NOT NULL,
    state INTEGER NOT NULL DEFAULT 0,
    recipient_id INTEGER,
    created_at INTEGER,
    UNIQUE (lot_id, kind)
);
