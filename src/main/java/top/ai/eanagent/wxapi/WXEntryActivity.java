package top.ai.eanagent.wxapi;

import ee.talteza.plugin.capacitor_wechat.WechatBaseActivity;

/**
 * The entry activity that WeChat opens by its conventional name; WechatBaseActivity does the work.
 */
public class WXEntryActivity extends WechatBaseActivity {}
