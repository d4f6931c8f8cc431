package com.lanvalix.app.sms_center.usecase
