/*
 * Server endpoint paths, appended to a base URL that ends with a slash.
 */
package com.pridevio.insight_school.api;

public class ServerUrls {

    public static final String ADD_STUDENT = "api/add_student";
}
