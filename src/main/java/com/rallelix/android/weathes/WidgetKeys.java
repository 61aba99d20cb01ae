package com.rallelix.android.weathes;

/**
 * Keys for widget related Intent-based operations.
 */
public class WidgetKeys {

    /**
     * Intent extra key that carries the widget id.
     */
    public static String widgetIdKey = "widget_id";

    public static String needNetUpdateKey = "need_net_update";
}
