/*
 * Shares fixed app number, start page URL, background color and push API URL as constants.
 */
package com.cysalio.raqmo;

public class Conf {
    public static final String appNo = "71";
    public static final String startUrl = "https://app.service.example/new/store71/";
    public static final String bgColor = "#FFFFFF";
    public static final String apiUrl = "https://app.service.example/push_api";
}
