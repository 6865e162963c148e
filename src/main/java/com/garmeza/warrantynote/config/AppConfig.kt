/*
 * Holds compile-time settings: link addresses for information and agreement pages, contact and
 * filing text, and the splash countdown length in seconds.
 */
package com.garmeza.warrantynote.config

/**
 * Every member is const val, so values are inlined where used and callers must be rebuilt after a
 * change.
 */
object AppConfig {

    // 关于我们 / 应用商店 / 商务合作
    const val ABOUT_US_URL = "https://api.vendor.example/about"
    const val APP_STORE_URL = "https://api.vendor.example/app"
    const val BUSINESS_COOPERATION_URL = "https://api.vendor.example/business"
    const val CONTACT_EMAIL = ""

    // 用户协议 / 隐私政策
    const val USER_AGREEMENT_URL = "https://api.vendor.example/agreement/YOUR_APP_ID/user"
    const val PRIVACY_POLICY_URL = "https://api.vendor.example/agreement/YOUR_APP_ID/privacy"

    // 备案信息
    const val ICP_NUMBER = ""

    // 启动页倒计时秒数
    const val SPLASH_COUNTDOWN_SECONDS = 3
}
